/*
 * Click handler that shows a content item from the local media cache or through a URL, tracks it
 * with Site Catalyst and posts an item action. A non-empty file name picks the cache path, which
 * opens the file in an ACTION_VIEW intent with a MIME type guessed from its extension. Otherwise a
 * LaunchURLFragment is added with the low-res URL when one is given, else the external URL. Both
 * paths pick the tracking call by event type. The AsyncHttpPush at the end runs after either path
 * when content id, item type code and user id are all non-blank.
 */
package com.evrovio.gallogateway.data.helpers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.common.data.sync.MediaCacheApp;
import com.evrovio.gallogateway.LaunchURLFragment;

import java.io.File;

public class OnContentClickListener implements OnClickListener{
	
	private String mFilename;
	private String mExternalURL;
	/**
	 * Set only by the five-argument constructor; when non-empty it replaces the external URL on
	 * the URL-launch path.
	 */
	private String mExternalLowResURL;
	private String mTitle;
	private String mBrandName;
	private String mUserId;
	private String mContentId;
	private String mItemTypeCode;
	private String mBrandId;
	private String mParentProgramId;
	private String mContentCategory;
	/**
	 * Sent as a string with the metrics push; it stays 0 unless the full constructor sets it.
	 */
	private int mIsFavorite;
	/**
	 * Constructors that take no event keep this empty default, which, like null, falls to the
	 * brand-content tracking branch.
	 */
	private String mEventType = "";
	
	public OnContentClickListener(String theBrandName, String theTitle, String theFileName, String theURL){
	
		this.mFilename = theFileName;
		this.mExternalURL = theURL;
		this.mTitle = theTitle;
		this.mBrandName = theBrandName;
		
	}
	
	/**
	 * Brand id, program id and category are not taken here, so they go into the push as null.
	 */
	public OnContentClickListener(String theBrandName, String theTitle, String theFileName, String theURL, String userId, String itemTypeCode, String contentId){
		
		this.mFilename = theFileName;
		this.mExternalURL = theURL;
		this.mContentId = contentId;
		this.mItemTypeCode = itemTypeCode;
		this.mUserId = userId;
		this.mTitle = theTitle;
		this.mBrandName = theBrandName;
		
	}
	
	public OnContentClickListener(String theBrandId, String theBrandName, String theTitle, String theFileName, String theURL,
			String userId, String itemTypeCode, String contentId, String event, 
			String parentProgramId, String contentCategory, int isFavorite){
		
		this.mFilename = theFileName;
		this.mExternalURL = theURL;
		this.mContentId = contentId;
		this.mItemTypeCode = itemTypeCode;
		this.mUserId = userId;
		this.mTitle = theTitle;
		this.mBrandName = theBrandName;
		this.mBrandId = theBrandId;
		this.mEventType = event;
		this.mParentProgramId = parentProgramId;
		this.mContentCategory = contentCategory;
		this.mIsFavorite = isFavorite;
	}
	
	public OnContentClickListener(String theBrandName, String theTitle, String theFileName, String theURL, boolean cache, String event, String theUserId){
		
		this.mFilename = theFileName;
		this.mExternalURL = theURL;
		this.mTitle = theTitle;
		this.mBrandName = theBrandName;
		this.mEventType = event;
		this.mUserId = theUserId;
	}
	
	/**
	 * Delegates to the four-argument constructor first, because this() must be the first
	 * statement, and then adds the low-res URL.
	 */
	public OnContentClickListener(String theBrandName, String theTitle, String theFileName, String theURL, String theLowResURL){
		
		//Call the constructor for the High Res image
		this(theBrandName,theTitle,theFileName,theURL);
		
		//Now set the low res URL
		this.mExternalLowResURL = theLowResURL;
		
	}
	
	@Override
	public void onClick(View v) {
	   
	  //Display the file in Cache
	  if(mFilename != null && !mFilename.equals("")){	  
    	// Example: a cached file promo.pdf gets ACTION_VIEW on cacheDirectory + "promo.pdf", with
    	// the type looked up for "pdf".
    	Intent intent = new Intent();   
    	intent.setAction(android.content.Intent.ACTION_VIEW);
    	// The application object must be a MediaCacheApp for this cast.
    	MediaCacheApp app = (MediaCacheApp) v.getContext().getApplicationContext();
    	String cacheDirectory = app.getMediaCacheDirectory();
    	
    	// The cache directory string is joined directly to the file name, so it must already end
    	// with a separator for the path to point inside it.
    	File file = new File(cacheDirectory + mFilename);
    	
    	SiteCatalyst siteCatalyst = new SiteCatalyst();
    	
    	// Event types resource and social get their own tracking calls; anything else, including
    	// null or empty, is tracked as brand content with the item type code.
    	if(this.mEventType != null && this.mEventType.equals("resource"))
    	{
    	  siteCatalyst.trackEventForResource(mTitle, "resourceEvent", v.getContext());
    	}
    	else if(this.mEventType!= null && this.mEventType.equals("social"))
    	{
        	siteCatalyst.trackEventForSocial(mTitle, "socialEvent", v.getContext());
    	}
    	else
    	{
        	//Call Omniture tracking first
    		siteCatalyst.userDidSelectBrandContent(mTitle,
    				                               mBrandName,
    				                               SiteCatalyst.SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE.None,
    				                               SiteCatalyst.SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.None,
    				                               v.getContext(), this.mItemTypeCode);
    	}
    	
        //Determine the MIME type from the file extension
        String[] segments = mFilename.split("\\.(?=[^\\.]+$)"); //Split string to separate base filename from extension
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        // The lookahead splits only at the last dot: "clip.v2.mp4" gives ["clip.v2", "mp4"]. A name
        // without an extension gives one segment and an empty extension.
        String itemExtension = segments.length > 1 ? segments[1] : "";

        //Set item type as required based on extension
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(itemExtension);
        
        // When the extension lookup yields video/m4v, the intent is sent with video/x-m4v instead;
        // any other type, including null for an unknown or empty extension, passes unchanged.
        if("video/m4v".equals(mimeType)){
        	mimeType = "video/x-m4v";
        }
        
        try{
        	// If no activity can handle the intent, startActivity throws and the toast below
        	// explains it; the click still goes on to the metrics push.
        	intent.setDataAndType(Uri.fromFile(file), mimeType);
            v.getContext().startActivity(intent); 
        }
        catch(Exception e){
            CharSequence text = "There is no app on your device capable of displaying the requested content.  Please install an appropriate viewer and try again.";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(v.getContext(), text, duration);
            toast.show();
        }
        
    }
      
    
   else //No cached file, launch the external URL
   {
		 
	// Failures here, such as a context that is not a FragmentActivity, are swallowed, and the push
	// below still runs.
	try{ 
	   String urlToLaunch = this.mExternalURL;
	   
	   //Prefer the low res URL when one is given
	   if (this.mExternalLowResURL != null && !this.mExternalLowResURL.equals("")){
		   urlToLaunch = this.mExternalLowResURL;
	   }
	   
	   LaunchURLFragment newURLFragment = new LaunchURLFragment();
	   Bundle args = new Bundle(); 
	   // The fragment reads the address under the URL key.
	   args.putString("URL", urlToLaunch);
       newURLFragment.setArguments(args);
       
       //Get Handle to View to pass to fragment
       FragmentActivity activity = (FragmentActivity) v.getContext();
       FragmentManager fragmentManager = activity.getSupportFragmentManager();

       //Add the launch URL Fragment
       FragmentTransaction fT = fragmentManager.beginTransaction();
       // On this path tracking runs after the fragment commit, whereas the cache path tracks
       // before starting the viewer.
       fT.add(newURLFragment, "launchFragment");
       fT.commit();
       
       SiteCatalyst siteCatalyst = new SiteCatalyst();
       
       if(mEventType != null && mEventType.equals("resource"))
       {
     	  siteCatalyst.trackEventForResource(mTitle, "resourceEvent", v.getContext());
       }
       else if(mEventType!= null && mEventType.equals("social"))
       {
       	  siteCatalyst.trackEventForSocial(mTitle, "socialEvent", v.getContext());
       }
       else{
      	   //Call Omniture tracking first
       	   siteCatalyst.userDidSelectBrandContent(mTitle,
    				                              mBrandName,
    				                              SiteCatalyst.SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE.None,
    				                              SiteCatalyst.SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.None,
    				                              v.getContext(), this.mItemTypeCode);
       }
	}
	catch(Exception ex){
    	//Do nothing  	
	}
   }
	
  //Now, finally process the POST to crush metrics.
	if(!BaseUtils.isEmpty(mContentId) && !BaseUtils.isEmpty(mItemTypeCode) && !BaseUtils.isEmpty(mUserId)){
		  //Call AsyncHttpPush passing enough info to create an ItemActionDTO
		  new AsyncHttpPush().execute(mUserId, mItemTypeCode, mParentProgramId, mItemTypeCode, mBrandId,mContentCategory,mIsFavorite + "",mContentId,mTitle);
      }	
  
 } //End View
}
