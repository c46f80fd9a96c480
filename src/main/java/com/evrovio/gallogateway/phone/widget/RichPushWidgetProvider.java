/*
 * Keeps home screen widgets showing the inbox message count. The system's onUpdate and the static
 * refreshAppWidgets both end in updateWidgets. updateWidgets counts the inbox messages and sends
 * one RemoteViews to all given widget ids.
 */
package com.evrovio.gallogateway.phone.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.urbanairship.UAirship;
import com.evrovio.gallogateway.phone.R;

/**
 * Home screen widget showing how many messages the push inbox holds.
 */
public class RichPushWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Redraws every placed widget of this provider, e.g. after the inbox changed.
     */
    public static void refreshAppWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Looks up every widget id bound to this provider, so callers outside an update broadcast
        // need no ids of their own.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, RichPushWidgetProvider.class));
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The count is taken at call time, so the widget only changes when one of the two entry
        // points runs again.
        int count = UAirship.shared().getRichPushManager().getRichPushInbox().getMessages().size();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // Three messages give the text "3 messages"; one message gives "1 messages", since the
        // suffix never changes.
        views.setTextViewText(R.id.widget_message_count, count + " messages");
        // The same views are applied to every id in the array in one call.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
