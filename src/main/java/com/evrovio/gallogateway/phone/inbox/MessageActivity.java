/*
 * Opens the push inbox in a ViewPager. onCreate reads the inbox's message list once and hands it
 * to a MessageFragmentAdapter. It then moves the pager to the message whose id the starting intent
 * carries.
 */
package com.evrovio.gallogateway.phone.inbox;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;
import com.evrovio.gallogateway.phone.R;

import java.util.List;

/**
 * Pages through the inbox messages, one MessageFragment each, starting at the message whose id
 * comes in EXTRA_MESSAGE_ID_KEY.
 */
public class MessageActivity extends SherlockFragmentActivity {

    public static final String EXTRA_MESSAGE_ID_KEY = "com.urbanairship.richpush.sample.EXTRA_MESSAGE_ID_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);

        List<RichPushMessage> messages = UAirship.shared().getRichPushManager().getRichPushInbox().getMessages();
        MessageFragmentAdapter adapter = new MessageFragmentAdapter(getSupportFragmentManager());
        // The same list object feeds both the adapter and the search below, so a list index is
        // also the pager position.
        adapter.setRichPushMessages(messages);

        ViewPager pager = (ViewPager) findViewById(R.id.message_pager);
        pager.setAdapter(adapter);

        String messageId = getIntent().getStringExtra(EXTRA_MESSAGE_ID_KEY);
        // Ids are compared with equals. A missing or unknown id leaves the pager on the first
        // page, and if several messages matched, the last match would win.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMessageId().equals(messageId)) {
                // Passing false skips the page-change animation, so the chosen message shows at
                // once.
                pager.setCurrentItem(i, false);
            }
        }
    }
}
