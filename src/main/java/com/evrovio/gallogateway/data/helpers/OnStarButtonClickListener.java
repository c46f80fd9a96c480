/*
 * Click handler for a star button that flips a content item's favorite state and keeps storage,
 * cache, tracking and metrics in step. On click it toggles the button image, reports the tap to
 * Site Catalyst and reads the new on/off state. It then starts an AsyncToggleFavorite to write
 * that state to the database and enqueues or removes the item's media in the cache service unless
 * the type code is LINK. Last, it posts a FAV item action when the identifiers are present.
 */
package com.evrovio.gallogateway.data.helpers;

import android.view.View;
import android.view.View.OnClickListener;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.common.ui.EvrovioViewSelectorButton;
import com.evrovio.gallogateway.GalloGateway;

public class OnStarButtonClickListener implements OnClickListener {
   
	String title;
	String tableName;
	String contentId;
	String internalURL;
	String externalURL;
	String itemTypeCode;
	String brandId;
	String brandName;
	private String mUserId;	
    private String mParentProgramId;	
    private String mContentCategory;
    /**
     * Overwritten on every click from the button's state, so the constructor value only holds
     * until the first click.
     */
    private int mIsFavorite;	
	
	public OnStarButtonClickListener(String theTitle, 
			                         String tableName, 
			                         String contentId, 
			                         String brandId, 
			                         String internalURL,
			                         String externalURL,
			                         String itemTypeCode,
			                         String brandName){
	  // This constructor leaves mUserId null, so the final metrics push never runs for listeners
	  // built this way.
	  super();
	  this.tableName = tableName;
	  this.contentId = contentId;
	  this.internalURL = internalURL;
	  this.externalURL = externalURL;
	  this.itemTypeCode = itemTypeCode;
	  this.brandId = brandId;
	  this.brandName = brandName;	 
	  this.title = theTitle;
	}
	
	public OnStarButtonClickListener(String theTitle, 
            String tableName, 
            String contentId, 
            String brandId, 
            String internalURL,
            String externalURL,
            String itemTypeCode,
            String userId,
			String brandName, 
			String parentProgramId,
			String contentCategory,
			int isFavorite){
			super();
			this.tableName = tableName;
			this.contentId = contentId;
			this.internalURL = internalURL;
			this.externalURL = externalURL;
			this.itemTypeCode = itemTypeCode;
			this.brandId = brandId;
			this.mUserId = userId;
			this.brandName = brandName;
			this.title = theTitle;	 
			this.mParentProgramId = parentProgramId;
			this.mContentCategory = contentCategory;
			this.mIsFavorite = isFavorite;
	}
	
	@Override
	public void onClick(View v) {

		// The application must be GalloGateway and v must be an EvrovioViewSelectorButton, or
		// these casts throw.
		GalloGateway gg = (GalloGateway) v.getContext().getApplicationContext();
		
		//Toggle the image on click
		EvrovioViewSelectorButton starButton = (EvrovioViewSelectorButton) v;
		starButton.toggleImage();
		
		//Call Site Catalyst star tracking
	    SiteCatalyst siteCatalyst = SiteCatalyst.manager();
    	siteCatalyst.userDidTapStar(title, brandName);
		   		
		// Read after toggleImage, so this is the new state: a star that was off reads true here
		// and stores 1 in mIsFavorite.
		boolean isFavorite = starButton.isOn();
		this.mIsFavorite = isFavorite ? 1 : 0;
		
		//Toggle Favorite
		AsyncToggleFavorite atf = new AsyncToggleFavorite(this.tableName,this.contentId,this.brandId,isFavorite,v.getContext());
		atf.execute();
		
		//Cache or uncache the content, links excepted
		if(!itemTypeCode.equals("LINK")){
   		        //Call the Media Cache Manager to get it cached
				if(isFavorite){
   		          gg.getMediaCacheService().enqueueURL(this.internalURL, 
                	  						           this.externalURL, 
                	  						           "GalloWebServices", 
                	  						           v.getContext(), 
                	  						           true);
		        }
		        else{
		    	  // Unstarring removes the cached media by internal URL only.
		    	  gg.getMediaCacheService().removeURL(this.internalURL, 
													  "GalloWebServices", 
													  v.getContext());
		        }
		}
		
		 //Now, finally process the POST to crush metrics.
		    if((!BaseUtils.isEmpty(this.contentId)) && 
		       (!BaseUtils.isEmpty(this.itemTypeCode)) &&
		       (!BaseUtils.isEmpty(this.mUserId)))
		    {
			   //Call AsyncHttpPush
			   new AsyncHttpPush().execute(this.mUserId, "FAV",this.mParentProgramId, this.itemTypeCode, this.brandId, this.mContentCategory,this.mIsFavorite+"",this.contentId,this.title);
		    }
	}
}
