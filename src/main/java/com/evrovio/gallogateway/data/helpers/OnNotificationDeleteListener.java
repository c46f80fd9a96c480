/*
 * Click handler that opens a confirmation fragment for deleting one notification. It hands the
 * notification id and a Messenger to a new DeleteNotificationFragment, which is added by tag to
 * the hosting activity. The Messenger travels as a Parcelable argument, so the fragment can reach
 * the refresh handler.
 */
package com.evrovio.gallogateway.data.helpers;

import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.evrovio.gallogateway.DeleteNotificationFragment;

public class OnNotificationDeleteListener implements OnClickListener{
	
	String notificationId;
	/**
	 * Messenger implements Parcelable, which lets it be stored in the fragment's argument Bundle.
	 */
	Messenger refreshHandler;
	
	
	public OnNotificationDeleteListener(String theNotificationId, Messenger theRefreshHandler){
	  notificationId = theNotificationId;
	  refreshHandler = theRefreshHandler;	
	}
	
	@Override
	public void onClick(View v) {
		try{
			DeleteNotificationFragment newDeleteFragment = new DeleteNotificationFragment();
		    Bundle args = new Bundle();
		    args.putParcelable("refreshHandler", refreshHandler);
		    args.putString("notificationId", notificationId);
		    newDeleteFragment.setArguments(args);
		    FragmentActivity activity = (FragmentActivity) v.getContext();
		    FragmentManager fragmentManager = activity.getSupportFragmentManager();

		    //Add the delete notification Fragment
		    FragmentTransaction fT = fragmentManager.beginTransaction();
		    fT.add(newDeleteFragment, "deleteFragment");
		    fT.commit();	
		}
		catch(Exception ex){
	    	//Do nothing  	
		}
		
	}

}
