// Stand-in for the push service SDK: one push as the service delivers it, an alert text and, for
// a rich push, the message that goes to the inbox.
package com.urbanairship.push;

import com.urbanairship.richpush.RichPushMessage;

public class PushMessage {

    private final String alert;
    private final RichPushMessage richPushMessage;

    /**
     * richPushMessage is null for a push that carries no inbox message.
     */
    public PushMessage(String alert, RichPushMessage richPushMessage) {
        this.alert = alert;
        this.richPushMessage = richPushMessage;
    }

    public String getAlert() {
        return alert;
    }

    /**
     * The id of the inbox message this push carries, or null.
     */
    public String getRichPushMessageId() {
        return (richPushMessage == null) ? null : richPushMessage.getMessageId();
    }

    RichPushMessage getRichPushMessage() {
        return richPushMessage;
    }
}
