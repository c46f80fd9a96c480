/*
 * Lists brands with buttons that link to their Facebook and Twitter pages. newView caches the
 * title and the two image buttons in a SocialHolder. bindView sets the brand name, shows each
 * button only when its URL is present, and attaches click listeners that open that URL for the
 * brand.
 */
package com.evrovio.gallogateway.phone.data.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrovio.gallogateway.data.helpers.OnFacebookClickListener;
import com.evrovio.gallogateway.data.helpers.OnUrlClickListener;
import com.evrovio.gallogateway.phone.R;

public class SocialCursorAdapter extends SimpleCursorAdapter {
	private static int layout = R.layout.social_list_item;

	private class SocialHolder {
		public TextView titleText;
		public ImageButton facebookIcon;
		public ImageButton twitterIcon;
		
	}
	
	public SocialCursorAdapter(Context context) {
		super(context, layout,
				null, new String[] {}, new int[] {},
				0);
	}	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layout, parent, false);
		TextView titleText = (TextView)view.findViewById(R.id.title);
		ImageButton facebookIcon = (ImageButton)view.findViewById(R.id.facebookIcon);
		ImageButton twitterIcon = (ImageButton)view.findViewById(R.id.twitterIcon);
		
		SocialHolder holder = new SocialHolder();
		holder.titleText = titleText;
		holder.facebookIcon = facebookIcon;
		holder.twitterIcon = twitterIcon;
		view.setTag(holder);
		return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		SocialHolder holder = (SocialHolder)view.getTag();
		final String brandTitle = cursor.getString(cursor.getColumnIndex("brandName"));
		final String facebookURL = cursor.getString(cursor.getColumnIndex("facebookURL"));
		final String twitterURL = cursor.getString(cursor.getColumnIndex("twitterURL"));

		holder.titleText.setText(brandTitle);
		// INVISIBLE rather than GONE keeps each button's space, so the rows keep the same layout
		// whether or not a link exists.
		if ( facebookURL == null || facebookURL.length() < 1 ) {
			holder.facebookIcon.setVisibility(View.INVISIBLE);
		}
		else {
			holder.facebookIcon.setVisibility(View.VISIBLE);
		}
		if ( twitterURL == null || twitterURL.length() < 1 ) {
			holder.twitterIcon.setVisibility(View.INVISIBLE);
		}
		else {
			holder.twitterIcon.setVisibility(View.VISIBLE);
		}

		// OnFacebookClickListener receives the URL, a null second argument, the bind context and
		// the brand name, and is attached only when the URL is longer than one character.
		if (facebookURL != null && facebookURL.length() > 1)	{
			holder.facebookIcon.setOnClickListener(new OnFacebookClickListener(facebookURL, null, context, brandTitle));
		}

		// Twitter links go through the generic OnUrlClickListener, with the same context and brand
		// name, under the same length check.
		if ( twitterURL != null && twitterURL.length() > 1 )	{
			holder.twitterIcon.setOnClickListener(new OnUrlClickListener(twitterURL, context, brandTitle));
		}

		

	}

}
