/*
 * Click handler for a mail icon that opens an email screen for a content item, reports the tap to
 * Site Catalyst and, when enough identifiers exist, posts an item action. The internal and
 * external content URLs and the title go into an EmailURLFragment that is added by tag. The tap is
 * reported through the shared SiteCatalyst manager before the fragment is added.
 */
package com.evrovio.gallogateway.data.helpers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.gallogateway.EmailURLFragment;

public class OnMailIconClickListener implements OnClickListener{
	
	String title;
	String externalURL;	
	String internalURL;
	String brandName;

	private String mUserId;	
	private String mContentId;
	private String mItemTypeCode;
	String brandId;
	private String mParentProgramId;
	private String mContentCategory;
	private int mIsFavorite;
	
	/**
	 * This short form leaves content id and item type code null, so onClick never sends the
	 * AsyncHttpPush for listeners built this way.
	 */
	public OnMailIconClickListener(String theTitle, String theBrandName, String theInternalURL, String theExternalURL, String userId){
	  title = theTitle;
	  internalURL = theInternalURL;
	  externalURL = theExternalURL;
	  brandName = theBrandName;
	  mUserId = userId;
	}
	
	public OnMailIconClickListener(String theTitle, String theBrandId, String theBrandName, String theInternalURL, String theExternalURL, String userId, String itemTypeCode, String contentId,
			String parentProgramId,
			String contentCategory,
			int isFavorite){
	  title = theTitle;
	  internalURL = theInternalURL;
	  externalURL = theExternalURL;	
	  brandId = theBrandId;
	  brandName = theBrandName;
	  mContentId = contentId;
	  mItemTypeCode = itemTypeCode;
	  mUserId = userId;
	  mParentProgramId = parentProgramId;
	  mContentCategory = contentCategory;
	  mIsFavorite = isFavorite;
	}
	
	@Override
	public void onClick(View v) {
		// A failure anywhere, including the tracking call, silently skips the rest.
		try{
			EmailURLFragment newEmailFragment = new EmailURLFragment();
		    Bundle args = new Bundle();
		    args.putString("internalContentUrl", internalURL);
		    args.putString("externalContentUrl", externalURL);
		    args.putString("contentTitle", this.title);
		    newEmailFragment.setArguments(args);
		    
		    //Call Site Catalyst email tracking
		    SiteCatalyst siteCatalyst = SiteCatalyst.manager();
	    	siteCatalyst.userDidTapEmail(title, brandName);
	    	
		    FragmentActivity activity = (FragmentActivity) v.getContext();
		    FragmentManager fragmentManager = activity.getSupportFragmentManager();

		    //Add the email Fragment
		    FragmentTransaction fT = fragmentManager.beginTransaction();
		    fT.add(newEmailFragment, "emailFragment");
		    fT.commit();	
  		    		    
		    //Call AsyncHttpPush
            if((!BaseUtils.isEmpty(mContentId) && (!BaseUtils.isEmpty(mItemTypeCode)) && (!BaseUtils.isEmpty(mUserId)))){	
		        // Sent only when content id, item type code and user id are all non-blank;
		        // isFavorite goes as a string, so 1 becomes "1".
		        new AsyncHttpPush().execute(mUserId, "EML", mParentProgramId, mItemTypeCode, brandId,mContentCategory,mIsFavorite + "",mContentId,title);
            }    
		}
		catch(Exception ex){
	    	//Do nothing  	
		}
		
	}

}
