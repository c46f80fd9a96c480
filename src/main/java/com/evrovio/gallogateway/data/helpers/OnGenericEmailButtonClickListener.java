/*
 * Click handler that opens a generic email screen and records the action. The subject, title and
 * description go into the arguments of a new GenericEmailFragment, which is added by tag to the
 * activity's support fragment manager. An AsyncHttpPush with the EML code, the brand and the title
 * follows.
 */
package com.evrovio.gallogateway.data.helpers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.evrovio.gallogateway.GenericEmailFragment;

public class OnGenericEmailButtonClickListener implements OnClickListener{
	
		String brandId;
		String title;
		/**
		 * Passed only to AsyncHttpPush, not to the fragment.
		 */
		String userId;
		String subject;
		String description;
		
		public OnGenericEmailButtonClickListener(String theBrandId, String theUserId, String theSubject, String theTitle, String theDescription){
		  subject = theSubject;
		  title = theTitle;
		  description = theDescription;
		  userId = theUserId;
		  brandId = theBrandId;
		}
		
		@Override
		public void onClick(View v) {
			
			// Any exception, including a failed FragmentActivity cast, ends the click silently;
			// the push runs only after the commit succeeds.
			try{ 
				   
				   GenericEmailFragment newEmailFragment = new GenericEmailFragment();
				    Bundle args = new Bundle();
				    args.putString("subject", subject);
				    args.putString("title", title);
				    args.putString("description", description);
				    newEmailFragment.setArguments(args);
				    FragmentActivity activity = (FragmentActivity) v.getContext();
				    FragmentManager fragmentManager = activity.getSupportFragmentManager();

				    //Add the email Fragment
				    FragmentTransaction fT = fragmentManager.beginTransaction();
				    fT.add(newEmailFragment, "emailFragment");
				    fT.commit();
				    
				    //Call AsyncHttpPush
				    new AsyncHttpPush().execute(userId, "EML", "", "", brandId," ","","",title);
				}
				catch(Exception ex){
			    	//Do nothing  	
				}	
   		
		}
}
