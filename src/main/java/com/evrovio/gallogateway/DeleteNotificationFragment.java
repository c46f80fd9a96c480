/*
 * Deletes one notification on a background task from a retained fragment that has no view of its
 * own, and reports the outcome only while the host screen is in front. onActivityCreated reads the
 * session id from the application and the notification id and a Messenger from the arguments, then
 * starts AsyncDeleteNotification. The task shows a progress dialog, calls the delete web service
 * and stores the result in response. processResponse runs right away if the task finishes while
 * the fragment is resumed, or otherwise on the next onResume, and then clears response so each
 * result is handled once.
 */
package com.evrovio.gallogateway;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.evrovio.common.AsyncTask;
import com.evrovio.common.UsefulAndroidMethods;
import com.evrovio.common.ui.EvrovioOKDialogSupport;
import com.evrovio.common.ui.EvrovioProgressDialogSupport;
import com.evrovio.gallogateway.data.Notification;

import org.apache.http.HttpStatus;

public class DeleteNotificationFragment extends Fragment {

	private DialogFragment progress = null;
    /**
     * Null until the first onPause or onResume; onPostExecute treats null the same as not in
     * front.
     */
    private Boolean isInFront;
	AsyncDeleteNotification mTask;
	String sessionID;
	String notificationId;
	Notification.NotificationOnline.DeleteNotificationResponse response;
	Messenger refreshHandler;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps mTask and response across activity recreation, so a
        // rotation neither restarts the deletion nor loses its result.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mTask is set on the first pass, so a recreated activity reaching this again does not
        // send a second delete request.
        if (mTask == null) {
        	GalloGateway app = (GalloGateway)getActivity().getApplicationContext();
        	sessionID = app.getSessionId();
        	notificationId = getArguments().getString("notificationId");
        	refreshHandler = getArguments().getParcelable("refreshHandler");
        	mTask = new AsyncDeleteNotification();
        	mTask.execute(sessionID, notificationId);
        }
    }
    
	@Override
    public void onPause() {
        super.onPause();
        isInFront = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isInFront = true;
        // Delivers a result that arrived while the fragment was paused.
        if (response != null)
        {
        	processResponse();
        }
    }

    protected void processResponse() {
    	// The catch absorbs any failure to dismiss the dialog.
    	try { progress.dismiss(); } catch (Exception ex) {}
     	if (response != null) {
     		// A 401 hands off to the application's session-expiry handling and closes the host
     		// activity. Only 201 counts as success; any other code shows the error dialog.
     		if (response.responseCode == HttpStatus.SC_UNAUTHORIZED) 
        	{
                GalloGateway app = (GalloGateway)getActivity().getApplicationContext();
        		app.handle401(getActivity());
        		getActivity().finish();
        	} 
        	else if (response.responseCode != HttpStatus.SC_CREATED) 
        	{
        		DialogFragment newFragment = new EvrovioOKDialogSupport("Error", "We were unable to delete this notification at this time.  Please try again later.");
        		newFragment.show(getActivity().getSupportFragmentManager(), "dialog");            	
        	} 
        	else 
        	{
        		// On success an empty Message goes to the caller's Messenger so it can refresh; a
        		// RemoteException is ignored.
        		try { refreshHandler.send(new Message()); } catch (RemoteException ex) {};
        	}
     		// Clearing the result stops a later onResume from handling it again.
     		response = null;
     	}
    }
    
    public class AsyncDeleteNotification extends AsyncTask<Object, Void, Notification.NotificationOnline.DeleteNotificationResponse>
    {
    	// The application, since the activity may be recreated while the deletion runs
    	private Context context;
    	public AsyncDeleteNotification() { super(android.os.Process.THREAD_PRIORITY_FOREGROUND); }
        @Override
        protected void onPreExecute() {
        	context = getActivity().getApplicationContext();
            // Show progress dialog, or an error if offline.
        	if (!UsefulAndroidMethods.isOnline(getActivity())) {
        		DialogFragment newFragment = new EvrovioOKDialogSupport("Error", "No internet connection detected.  Please check settings and try again.");
        		newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        		// When offline no progress dialog is created, so progress can still be null when
        		// processResponse tries to dismiss it.
        		cancel(true);
        	} else {
				progress = new EvrovioProgressDialogSupport("Deleting Notification...", "Please wait while your notification is deleted.");
				progress.show(getActivity().getSupportFragmentManager(), "deletingNotification");
        	}
        }

        @Override
        protected Notification.NotificationOnline.DeleteNotificationResponse doInBackground(Object... params)
        {
        	// Parameter order follows the execute call in onActivityCreated: session id first,
        	// then notification id.
        	String sessionID = params[0].toString();
        	String notificationId = params[1].toString();
        	return Notification.NotificationOnline.DeleteNotification(sessionID, notificationId, context);
        }

        @Override
        protected void onPostExecute(Notification.NotificationOnline.DeleteNotificationResponse response) 
        {
           	// Stored on the outer fragment rather than handled here, so a result that comes back
           	// while paused waits for onResume.
           	DeleteNotificationFragment.this.response = response;
           	if (isInFront != null && isInFront)
           	{
           		processResponse();
           	}
        }
    }
}
