// Stand-in for the push service SDK: the rich push side of the shared instance, owner of the
// inbox.
package com.urbanairship.richpush;

public class RichPushManager {

    private final RichPushInbox richPushInbox = new RichPushInbox();

    public RichPushInbox getRichPushInbox() {
        return richPushInbox;
    }
}
