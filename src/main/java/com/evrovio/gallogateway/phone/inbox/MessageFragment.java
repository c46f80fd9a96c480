/*
 * Displays one rich push message. newInstance stores only the message id in the fragment
 * arguments. Each time the view is built, onCreateView looks that id up in the inbox again and
 * copies the message's title and body into two text views.
 */
package com.evrovio.gallogateway.phone.inbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;
import com.evrovio.gallogateway.phone.R;

/**
 * Shows the title and body of one inbox message.
 */
public class MessageFragment extends Fragment {

    private static final String MESSAGE_ID_KEY = "messageId";

    public static MessageFragment newInstance(String messageId) {
        MessageFragment fragment = new MessageFragment();
        Bundle arguments = new Bundle();
        // Only the id is stored, so a fragment rebuilt from its Bundle reads the inbox's current
        // copy of the message.
        arguments.putString(MESSAGE_ID_KEY, messageId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_fragment, container, false);

        // The lookup result is used without a null check, so the message must still be in the
        // inbox when the view is created.
        RichPushMessage message = UAirship.shared().getRichPushManager().getRichPushInbox()
                .getMessage(getArguments().getString(MESSAGE_ID_KEY));
        ((TextView) view.findViewById(R.id.message_title)).setText(message.getTitle());
        ((TextView) view.findViewById(R.id.message_body)).setText(message.getBody());

        return view;
    }
}
