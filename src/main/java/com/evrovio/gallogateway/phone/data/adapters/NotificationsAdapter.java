/*
 * Lists notifications with their time, their message and a delete icon. The constructor passes the
 * list to ArrayAdapter and also keeps its own copy, which getView reads by position. getView
 * inflates a row only when no recycled view is offered and caches that row's child views in a
 * holder tag. Each delete icon gets a listener carrying the notification id and a Messenger on the
 * fragment's refreshHandler, so that handler receives word of each delete.
 */
package com.evrovio.gallogateway.phone.data.adapters;

import android.content.Context;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovio.gallogateway.data.Notification;
import com.evrovio.gallogateway.data.helpers.OnNotificationDeleteListener;
import com.evrovio.gallogateway.phone.NotificationsFragment;
import com.evrovio.gallogateway.phone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NotificationsAdapter extends ArrayAdapter<Notification> {
    /**
     * getView reads only this copy, and it is filled once, in the constructor.
     */
    private ArrayList<Notification> notificationList = new ArrayList<Notification>();
    /**
     * Supplies the refreshHandler that each row's delete listener posts to.
     */
    NotificationsFragment nFrag;
	
    private class NotificationHolder {
        TextView notificationDate;
        TextView notificationMessage;
        ImageView notificationCancel;
        
    }

    public NotificationsAdapter(Context context, int textViewResourceId, ArrayList<Notification> notificationList, NotificationsFragment nFrag) {
        super(context, textViewResourceId, notificationList);
        this.notificationList.addAll(notificationList);
        this.nFrag = nFrag;
    }
    


    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	NotificationHolder holder = null;
    	Log.v("ConvertView", String.valueOf(position));

        // A view is inflated only when nothing is recycled; otherwise the holder stored in its tag
        // is reused.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.notification_list_item, null);
            
            holder = new NotificationHolder();
            holder.notificationDate = (TextView) convertView.findViewById(R.id.notificationDate);
            holder.notificationMessage = (TextView) convertView.findViewById(R.id.notificationMessage);
            holder.notificationCancel = (ImageView) convertView.findViewById(R.id.deleteicon);
            convertView.setTag(holder);
 
        } else {
            holder = (NotificationHolder) convertView.getTag();
        }
        
        // Two-digit month, day and year followed by a 12-hour time and an AM/PM marker; a new
        // formatter is built on each call.
        String myFormatString = "MM/dd/yy h:mm a";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(myFormatString);
          
        Notification notification = notificationList.get(position);
        
        // notificationTime must be a Date or a Number, since SimpleDateFormat.format throws for
        // other types.
        holder.notificationDate.setText(simpleDateFormat.format(notification.notificationTime));
        holder.notificationMessage.setText(notification.message);
        
        // A new Messenger per row wraps the fragment's handler so that
        // OnNotificationDeleteListener can send it a message; nFrag must not be null.
        Messenger m = new Messenger(nFrag.refreshHandler);
        holder.notificationCancel.setOnClickListener(new OnNotificationDeleteListener(notification.notificationId, m));
        

        return convertView;

    }
}
