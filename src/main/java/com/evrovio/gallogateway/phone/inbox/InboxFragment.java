package com.evrovio.gallogateway.phone.inbox;

/**
 * The push inbox as LoggedInActivity shows it.
 */
public class InboxFragment extends AbstractInboxFragment {
}
