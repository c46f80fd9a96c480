/*
 * Binds content rows from a cursor into list items that show a title, a brand name, a type icon, a
 * mail icon and a star toggle. newView inflates the item layout and caches its child views in a
 * ContentHolder, which bindView reads back for every row it fills. For each row, bindView looks up
 * the brand name with its own query, picks a click action from the item type code and the internal
 * URL, and wires the mail and star listeners with the row's ids and the user name read at
 * construction. The adapter starts with no cursor, so rows appear only once one is supplied.
 */
package com.evrovio.gallogateway.phone.data.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.MediaCacheApp;
import com.evrovio.common.ui.EvrovioViewSelectorButton;
import com.evrovio.gallogateway.GalloGateway;
import com.evrovio.gallogateway.data.helpers.OnContentClickListener;
import com.evrovio.gallogateway.data.helpers.OnMailIconClickListener;
import com.evrovio.gallogateway.data.helpers.OnStarButtonClickListener;
import com.evrovio.gallogateway.phone.GenericWebView;
import com.evrovio.gallogateway.phone.R;
import com.evrovio.gallogateway.phone.data.helpers.ChoiceLists;
import com.evrovio.gallogateway.phone.data.helpers.OnProgramClickListener;

public class ContentListCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Used both by the superclass constructor and by newView, so this layout must contain every id
	 * that newView looks up.
	 */
	private static int layout = R.layout.content_list_item;
	MediaCacheApp mcApp;
	/**
	 * Read once in the constructor, with "" as the default, and passed to every click listener
	 * built in bindView.
	 */
	String cachedUserName;
	/**
	 * Set only by the two-argument constructor and null otherwise; newView copies it onto each
	 * holder so OnContentClickListener receives it.
	 */
	String tagger;
	/**
	 * Maps a type code and whether a file exists to a drawable resource id, where 0 means no icon.
	 */
	ChoiceLists icl = new ChoiceLists();
	
	/**
	 * Child views are looked up once per inflated row, so bindView can reach them on recycled
	 * views without calling findViewById again.
	 */
	private class ContentHolder {
		public TextView titleText;
		public ImageView mailIcon;
		public ImageView contentIcon;
		public EvrovioViewSelectorButton starButton;
		public TextView brandName;
		public String tagger;
	}
	
	/**
	 * The application context must be both a MediaCacheApp and a GalloGateway, or one of the casts
	 * throws ClassCastException. The superclass gets no cursor and empty column maps because
	 * bindView reads the columns itself.
	 */
	public ContentListCursorAdapter(Context context) {
		super(context, layout,
				null, new String[] {}, new int[] {},
				0);
		this.mcApp = (MediaCacheApp) context.getApplicationContext();
		GalloGateway app = (GalloGateway) context.getApplicationContext();
		this.cachedUserName = SharedPreferencesHelper.getInstance(app).getString("LAST_SUCCESSFUL_USERNAME", "");
		
	}
	
	/**
	 * Same setup as the one-argument constructor, but it also keeps the tag that newView places
	 * into each holder.
	 */
	public ContentListCursorAdapter(Context context, String tagger) {
		super(context, layout,
				null, new String[] {}, new int[] {},
				0);
		this.mcApp = (MediaCacheApp) context.getApplicationContext();
		GalloGateway app = (GalloGateway) context.getApplicationContext();
		this.cachedUserName = SharedPreferencesHelper.getInstance(app).getString("LAST_SUCCESSFUL_USERNAME", "");
		this.tagger = tagger;
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layout, parent, false);
		ImageView contentIcon = (ImageView)view.findViewById(R.id.contentIcon);
		TextView titleText = (TextView)view.findViewById(R.id.title);
		EvrovioViewSelectorButton starIcon = (EvrovioViewSelectorButton)view.findViewById(R.id.staricon);
		ImageView mailIcon = (ImageView)view.findViewById(R.id.mailIcon);
		TextView brandName = (TextView)view.findViewById(R.id.brandName);
		ContentHolder holder = new ContentHolder();
		holder.titleText = titleText;
		holder.starButton = starIcon;
		holder.contentIcon = contentIcon;
		holder.mailIcon = mailIcon;
		holder.brandName = brandName;
		holder.tagger = this.tagger;
		
		
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ContentHolder holder = (ContentHolder)view.getTag();
		// Columns are read by name, and getColumnIndex returns -1 when the cursor lacks a column,
		// so the query must supply all of these.
		String contentId = cursor.getString(cursor.getColumnIndex("contentId"));
		String brandId = cursor.getString(cursor.getColumnIndex("brandId"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		int isFavorite = cursor.getInt(cursor.getColumnIndex("isFavorite"));
		String tableName = cursor.getString(cursor.getColumnIndex("tableName"));
		final String filename = cursor.getString(cursor.getColumnIndex("filename"));
		String internalURLHighRes = cursor.getString(cursor.getColumnIndex("internalURLHighRes"));
		final String internalURL = cursor.getString(cursor.getColumnIndex("internalURL"));
		String externalURL = cursor.getString(cursor.getColumnIndex("externalURL"));
		String itemTypeCode = cursor.getString(cursor.getColumnIndex("itemTypeCode"));
		String brandName = cursor.getString(cursor.getColumnIndex("brandName"));
		String parentProgramId = cursor.getString(cursor.getColumnIndex("parentProgramId"));
		String contentCategory = cursor.getString(cursor.getColumnIndex("contentCategory"));
		

		/* quotes in the id are doubled so the SQL literal stays intact */
		String query = "SELECT distinct Brand.brandName FROM Brand "+
				" WHERE Brand.brandId ='"+(brandId == null ? null : brandId.replace("'", "''"))+"'";
		DatabaseQuery dq = new DatabaseQuery("GalloWebServices", query);
		// Stays empty when the lookup yields no cursor or no row, and the brand text view then
		// shows nothing.
		String bName = "";
		Cursor bcursor = OfflineDatabase.getCursorFromQuery(dq, this.mContext);
		if (bcursor != null)	{
			if (bcursor.moveToFirst())	{				
				bName = bcursor.getString(0);
			}
			// The lookup cursor is separate from the adapter's cursor and is closed here once its
			// single value has been read.
			bcursor.close();
		}		
		
		holder.titleText.setText(title);
		holder.brandName.setText(bName);
		// Rows whose type code is "PGM" hide the mail and star controls and open through
		// OnProgramClickListener instead.
		if ( itemTypeCode.equals("PGM"))	{
			holder.mailIcon.setVisibility(View.GONE);
			holder.starButton.setVisibility(View.GONE);
			view.setOnClickListener(new OnProgramClickListener(bName, contentId, title, brandId));
		} else if ( internalURL.contains("ProductData") || internalURL.contains("gallosellsheets"))	{
			/* productdata urls come up in a webview */
			holder.mailIcon.setVisibility(View.VISIBLE);
			holder.starButton.setVisibility(View.VISIBLE);
			// URLs containing ProductData or gallosellsheets open GenericWebView, which receives
			// the raw internal URL under the launchUrl key.
			view.setOnClickListener(new View.OnClickListener()	{

				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("launchUrl", internalURL);
					Intent i = new Intent(v.getContext(), GenericWebView.class);
					i.putExtras(b);
					v.getContext().startActivity(i);
				}
				
			});
		} else	{
			holder.mailIcon.setVisibility(View.VISIBLE);
			holder.starButton.setVisibility(View.VISIBLE);			
			// Any other row hands calculateMediaURL's result for the internal URL, the holder's
			// tag and the favorite flag to OnContentClickListener.
			view.setOnClickListener(new  OnContentClickListener(brandId, bName, title, filename, mcApp.calculateMediaURL(internalURL), this.cachedUserName, itemTypeCode, contentId, holder.tagger, parentProgramId, contentCategory, isFavorite));
		}		
		
		// The boolean tells ChoiceLists whether the row has a non-empty filename; a result of 0
		// hides the icon instead of showing an empty image.
		int cImage = icl.getContentImage(itemTypeCode, 
			(filename != null && !filename.equals(""))
		);
		if (cImage != 0)	{			
			holder.contentIcon.setImageDrawable(view.getContext().getResources().getDrawable(cImage));
			holder.contentIcon.setVisibility(View.VISIBLE);
		} else {
			holder.contentIcon.setVisibility(View.GONE);
		}
		
		// Visibility follows the cursor's brandName column, while the text shown comes from the
		// Brand lookup above.
		if (brandName.equals(""))	{
			holder.brandName.setVisibility(View.GONE);
		} else	{
			holder.brandName.setVisibility(View.VISIBLE);
		}
		String emailInternalUrl;
		// The email link prefers the high-res URL and falls back to internalURL when that is null
		// or empty.
		if ( internalURLHighRes != null && internalURLHighRes.length() > 0 )	{
			emailInternalUrl = internalURLHighRes;
		} else	{
			emailInternalUrl = internalURL;
		}
		holder.mailIcon.setOnClickListener(new OnMailIconClickListener(title, brandId, bName, emailInternalUrl, externalURL, this.cachedUserName, itemTypeCode, contentId, parentProgramId, contentCategory, isFavorite));
		
		
		// Only a value of exactly 1 lights the star; any other value turns it off, which also
		// clears the state left from a recycled row.
		if (isFavorite == 1)	{			
			holder.starButton.turnOn();
		}	else	{
			holder.starButton.turnOff();
		}
		
		holder.starButton.setOnClickListener(new OnStarButtonClickListener(title, tableName, contentId, brandId, internalURL, externalURL, itemTypeCode, this.cachedUserName, bName, parentProgramId, contentCategory, isFavorite));
		
	}
	
}
