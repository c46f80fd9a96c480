/*
 * Saves a content item's favorite flag and then tells the app to sync it. doInBackground turns the
 * boolean into 1 or 0 and writes it through the offline cross-entity queries for the given table,
 * content and brand. onPostExecute then reports a FAVORITETOGGLED change to the data sync service
 * and starts pending uploads.
 */
package com.evrovio.gallogateway.data.helpers;

import android.content.Context;

import com.evrovio.common.AsyncTask;
import com.evrovio.gallogateway.GalloGateway;
import com.evrovio.gallogateway.data.CrossEntityQueries;

public class AsyncToggleFavorite extends AsyncTask<Void, Void, Void> {
	
	String tableName;
	String contentId;
	String brandId;
	boolean isFavorite;
	/**
	 * Only its application context is used, and that is cast to GalloGateway in onPostExecute, so
	 * the app object must be that class.
	 */
	Context context;
	
	public AsyncToggleFavorite(String theTableName, String theContentId, String theBrandId, boolean theIsFavorite, Context theContext){
	 super(android.os.Process.THREAD_PRIORITY_DEFAULT);
	 context = theContext;
	 contentId = theContentId;
	 isFavorite = theIsFavorite;
	 tableName = theTableName;
	 brandId = theBrandId;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		//Toggle favorite in DB accordingly
		if(isFavorite)
		CrossEntityQueries.CrossEntityQueriesOffline.toggleFavorite(tableName, contentId, brandId, 1, context);
		else
		CrossEntityQueries.CrossEntityQueriesOffline.toggleFavorite(tableName, contentId, brandId, 0, context);
		
		return null;
	}
	
	@Override
	protected void onPostExecute( Void result ){
	  
		//Notify the data sync service of the change
		GalloGateway gg = (GalloGateway) context.getApplicationContext();
		gg.getDataSyncService().notifyDataChange("FAVORITETOGGLED");		
		//Start pending uploads
		gg.startUploads();
	}

}
