/*
 * Feeds a view pager one MessageFragment per rich push message, each built from that message's id.
 */
package com.evrovio.gallogateway.phone.inbox;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.urbanairship.richpush.RichPushMessage;

import java.util.List;

public class MessageFragmentAdapter extends FragmentStatePagerAdapter {

    private List<RichPushMessage> messages;

    public MessageFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        MessageFragment fragment = null;
        // Returns null when no list has been set or when position is past the end of the list.
        if (messages != null && position < messages.size()) {
            String messageId = messages.get(position).getMessageId();
            fragment = MessageFragment.newInstance(messageId);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return (messages == null) ? 0 : messages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager discard and rebuild every page after
        // notifyDataSetChanged, so a replaced list never shows stale messages.
        return POSITION_NONE;
    }

    /**
     * Keeps the given list reference and refreshes the pager. Passing null empties the pager,
     * because getCount then returns 0.
     */
    public void setRichPushMessages(List<RichPushMessage> messages) {
        this.messages = messages;
        this.notifyDataSetChanged();
    }
}
