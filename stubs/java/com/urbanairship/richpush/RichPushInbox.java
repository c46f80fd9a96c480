// Stand-in for the push service SDK: the inbox of rich messages, kept in memory, newest first.
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.List;

public class RichPushInbox {

    /**
     * Told after each change of the inbox.
     */
    public interface Listener {
        void onUpdateInbox();
    }

    private final List<RichPushMessage> messages = new ArrayList<RichPushMessage>();
    private final List<Listener> listeners = new ArrayList<Listener>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The message with this id, or null.
     */
    public RichPushMessage getMessage(String messageId) {
        for (RichPushMessage message : messages) {
            if (message.getMessageId().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    /**
     * A copy of the messages, newest first.
     */
    public List<RichPushMessage> getMessages() {
        return new ArrayList<RichPushMessage>(messages);
    }

    /**
     * PushManager.deliverPush's way in: stores the message first in the list (replacing one with
     * the same id) and tells the listeners.
     */
    public void addMessage(RichPushMessage message) {
        messages.remove(getMessage(message.getMessageId()));
        messages.add(0, message);
        // Listeners run at once on the caller's thread in this stub, whereas the SDK's inbox posts
        // its updates to the main thread.
        for (Listener listener : listeners) {
            listener.onUpdateInbox();
        }
    }
}
