/*
 * Click handler that opens an accolade email screen and records the action. On click it puts the
 * title, finPub and comments into the arguments of a new AccoladeEmailFragment and adds it by tag
 * to the hosting activity's support fragment manager. It then fires an AsyncHttpPush with the EML
 * code, the brand and the title.
 */
package com.evrovio.gallogateway.data.helpers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.evrovio.gallogateway.AccoladeEmailFragment;

public class OnAccoladeEmailButtonClickListener implements OnClickListener{
	
		String brandId;
		String title;
		String finPub;
		String comments;
		String userId;
		
		public OnAccoladeEmailButtonClickListener(String theBrandId, String theUserId, String theTitle, String theFinPub, String theComments){
		  this.title = theTitle;
		  this.finPub = theFinPub;
		  this.comments = theComments;
		  this.userId = theUserId;
		  this.brandId = theBrandId;
		}
		
		@Override
		public void onClick(View v) {
			try{
				AccoladeEmailFragment newEmailFragment = new AccoladeEmailFragment();
			    Bundle args = new Bundle();
			    args.putString("finPub", this.finPub);
			    args.putString("comments", this.comments);			    
			    args.putString("contentTitle", this.title);
			    newEmailFragment.setArguments(args);
			    // The view's context must be a FragmentActivity; otherwise the cast throws, the
			    // catch below swallows it, and neither the fragment nor the push happens.
			    FragmentActivity activity = (FragmentActivity) v.getContext();
			    FragmentManager fragmentManager = activity.getSupportFragmentManager();

			    //Add the email Fragment
			    FragmentTransaction fT = fragmentManager.beginTransaction();
			    // Added without a container view, so the fragment is attached by tag only.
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
