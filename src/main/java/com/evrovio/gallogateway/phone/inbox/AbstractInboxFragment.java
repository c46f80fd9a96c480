/*
 * The inbox listener is registered only between onResume and onPause, so updates never refresh a
 * paused list. refresh rereads the messages, keeps them in messages and rebuilds the adapter from
 * their titles, so each list position matches one message.
 */
package com.evrovio.gallogateway.phone.inbox;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the titles of the push inbox messages, newest first, and refreshes while resumed when the
 * inbox changes. A tap hands the message to the activity, which must implement Listener.
 */
public abstract class AbstractInboxFragment extends ListFragment implements RichPushInbox.Listener {

    /**
     * Implemented by the activities that show an inbox.
     */
    public interface Listener {
        void onMessageOpen(RichPushMessage message);
    }

    /**
     * Holds the messages in the same order as the adapter's titles; replaced on each refresh.
     */
    private List<RichPushMessage> messages;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view exists by this point, which setEmptyText needs.
        setEmptyText("No messages");
    }

    @Override
    public void onResume() {
        super.onResume();
        getInbox().addListener(this);
        // Refreshes on every resume, because changes made while paused sent no callback here.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        getInbox().removeListener(this);
    }

    @Override
    public void onUpdateInbox() {
        refresh();
    }

    /**
     * The cast throws ClassCastException when the activity does not implement Listener. The
     * position indexes messages directly, which relies on refresh keeping both in step.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((Listener) getActivity()).onMessageOpen(messages.get(position));
    }

    private void refresh() {
        messages = getInbox().getMessages();
        List<String> titles = new ArrayList<String>();
        for (RichPushMessage message : messages) {
            titles.add(message.getTitle());
        }
        // A new adapter is set on every refresh, built from the titles just read.
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    private RichPushInbox getInbox() {
        return UAirship.shared().getRichPushManager().getRichPushInbox();
    }
}
