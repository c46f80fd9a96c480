/*
 * Lists the user's notifications, fetched from the server with the current session ID. The task
 * stores its response, and processResponse runs at once when resumed or otherwise on the next
 * onResume. A refresh starts when the view is created, whenever the fragment is unhidden, and when
 * refreshHandler receives any message. A 401 failure goes to the application's handle401 and
 * closes the activity. Other failures show the server message, and success binds the records to
 * NotificationsAdapter. After a configuration change the fragment removes itself instead of
 * rebuilding.
 */
package com.evrovio.gallogateway.phone;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.common.AsyncTask;
import com.evrovio.common.UsefulAndroidMethods;
import com.evrovio.common.ui.EvrovioOKDialogSupport;
import com.evrovio.common.ui.EvrovioProgressDialogSupport;
import com.evrovio.gallogateway.GalloGateway;
import com.evrovio.gallogateway.data.Notification;
import com.evrovio.gallogateway.phone.data.adapters.NotificationsAdapter;

public class NotificationsFragment extends ListFragment
{
    public static final String DISPLAYTAG = "Notifications";
    public static final String TAG = "notificationsFragment";
    ListView notificationsView;
    AsyncGetNotifications mTask;
    DialogFragment progress = null;
    Notification.NotificationOnline.GetNotificationsResponse response = null;

    /**
     * This is null before the first resume. Only true lets onPostExecute process the response
     * immediately.
     */
    Boolean isInFront;

    @Override
    public void onPause()
    {
        super.onPause();
        NotificationsFragment.this.isInFront = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The cast requires the host to be a LoggedInActivity, which is asked to refresh on every
        // resume.
        LoggedInActivity lia = (LoggedInActivity) getActivity();
        lia.refresh();

        NotificationsFragment.this.isInFront = true;

        if (this.response != null)
        {
            processResponse();
        }
    }

    protected void processResponse()
    {
        try
        {
            // progress may be null or already detached, so any failure to dismiss is ignored.
            progress.dismiss();
        }
        catch (Exception e)
        {

        }

        if (response != null)
        {
            if (response.isSuccess == false)
            {
                // A 401 means the session was rejected. The application handles it, and the
                // current activity closes instead of showing a dialog.
                if (response.responseCode == 401)
                {
                    GalloGateway app = (GalloGateway) getActivity()
                            .getApplicationContext();
                    app.handle401(getActivity());
                    getActivity().finish();
                }
                else
                {
                    DialogFragment newFragment = new EvrovioOKDialogSupport("Error",
                            response.responseMessage);
                    newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            }
            else
            {
                // The adapter also receives this fragment, besides the records and row layout.
                setListAdapter(new NotificationsAdapter(getActivity(),
                        R.layout.notification_list_item, response.records, this));
            }

            // Cleared so that a later onResume does not process the same result again.
            this.response = null;
        }
    }

    /**
     * Every time the fragment becomes visible again through a show transaction, the list reloads.
     * Hiding does nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        if (hidden == false)
        {
            refreshList();
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        SiteCatalyst.manager().trackView("Notifications Screen");
        // Retaining the instance keeps mTask and any pending response across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg,
            Bundle savedInstanceState)
    {
        View view = null;

        // If activity recreated (such as from screen rotate)
        if (savedInstanceState != null)
        {
            // close this fragment if is recreating
            getActivity().getSupportFragmentManager().beginTransaction().remove(this)
                    .commitAllowingStateLoss();
        }
        else
        {
            // The request starts before the view is inflated. Its onPreExecute needs getActivity,
            // which is attached by this point.
            refreshList();
            view = inflater.inflate(R.layout.listview_fragment, null);
            TextView emptyView = (TextView) view.findViewById(R.id.noRecordsFound);
            emptyView.setText("No Notifications Found");

            notificationsView = (ListView) view.findViewById(android.R.id.list);
            // The "No Notifications Found" text replaces the list whenever the adapter is empty.
            notificationsView.setEmptyView(view.findViewById(R.id.noRecordsFound));
        }

        return view;
    }

    /**
     * With a null or empty session ID no request is made and the list is left as it is. Each call
     * starts a new task and replaces mTask without cancelling earlier ones.
     */
    public void refreshList()
    {
        GalloGatewayPhone app = (GalloGatewayPhone) getActivity()
                .getApplicationContext();
        String sessionID = app.getSessionId();

        if (sessionID != null && sessionID.length() != 0)
        {
            mTask = new AsyncGetNotifications();
            mTask.execute(new String[] { sessionID });
        }
    }

    public final Handler refreshHandler = new RefreshHandler(this);

    /**
     * Any message triggers a refresh, whatever its what or content. The handler keeps a reference
     * to the fragment it was built with.
     */
    static class RefreshHandler extends Handler
    {
        NotificationsFragment frag;

        RefreshHandler(NotificationsFragment frag)
        {
            this.frag = frag;
        }

        @Override
        public void handleMessage(Message msg)
        {
            frag.refreshList();
        }
    };

    public class AsyncGetNotifications
            extends
                AsyncTask<String, Void, Notification.NotificationOnline.GetNotificationsResponse>
    {
        // The application, since the activity may be recreated while the request runs
        private Context context;

        public AsyncGetNotifications()
        {
            // Requests foreground thread priority, while login uses the default priority.
            super(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        }

        @Override
        protected void onPreExecute()
        {
            context = getActivity().getApplicationContext();
            // When offline, an error dialog is shown and the task is cancelled, so no progress
            // dialog is created for this run.
            if (!UsefulAndroidMethods.isOnline(getActivity()))
            {
                // display error message - connection not available
                DialogFragment newFragment = new EvrovioOKDialogSupport("Error",
                        "No internet connection detected.  Please check settings and try again.");
                newFragment.show(getActivity().getSupportFragmentManager(), "dialog");

                // terminate task since connection not available
                cancel(true);
            }
            else
            {
                progress = new EvrovioProgressDialogSupport("Retrieving Data...",
                        "Please wait while your notifications are retrieved.");
                progress.show(getActivity().getSupportFragmentManager(),
                        "retrievingNotifications");
            }
        }

        @Override
        protected Notification.NotificationOnline.GetNotificationsResponse doInBackground(String... params)
        {
            // params[0] is the session ID passed by refreshList.
            return Notification.NotificationOnline.getUserNotifications(params[0],
                    context);
        }

        @Override
        protected void onPostExecute(
                Notification.NotificationOnline.GetNotificationsResponse response)
        {
            NotificationsFragment.this.response = response;

            if (NotificationsFragment.this.isInFront != null
                    && NotificationsFragment.this.isInFront == true)
            {
                NotificationsFragment.this.processResponse();
            }
        }

    }

}
