/*
 * Shows item search results as three lines: the brand, a comma-joined description and the rating.
 * newView caches the three text views in an ItemSearchHolder, and bindView fills them from named
 * cursor columns. The adapter is created with no cursor and no column mapping, so all binding
 * happens in bindView.
 */
package com.evrovio.gallogateway.phone.data.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovio.gallogateway.phone.R;

public class ItemSearchCursorAdapter extends SimpleCursorAdapter {
	private static int layout = R.layout.itemsearch_list_item;
	
	private class ItemSearchHolder {
		public TextView brandText;
		public TextView grantoritemText;
		public TextView accoladeText;
		
	}
	
	/**
	 * The superclass gets no cursor and empty mappings, so rows appear only after a cursor is
	 * supplied.
	 */
	public ItemSearchCursorAdapter(Context context) {
		super(context, layout,
				null, new String[] {}, new int[] {},
				0);		
		
	}	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layout, parent, false);		
		
		ItemSearchHolder holder = new ItemSearchHolder();
		holder.brandText = (TextView)view.findViewById(R.id.brand);
		holder.grantoritemText = (TextView)view.findViewById(R.id.grantoritem);
		holder.accoladeText = (TextView)view.findViewById(R.id.accolade);
		
				
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ItemSearchHolder holder = (ItemSearchHolder)view.getTag();		
		String brandName = cursor.getString(cursor.getColumnIndex("brandName"));
		// The publication column is used as the grantor, and the rating column fills the accolade
		// line.
		String grantor = cursor.getString(cursor.getColumnIndex("publication"));
		String vintage = cursor.getString(cursor.getColumnIndex("vintage"));
		String varietal = cursor.getString(cursor.getColumnIndex("varietal"));
		String accolade = cursor.getString(cursor.getColumnIndex("rating"));
		String appellation = cursor.getString(cursor.getColumnIndex("appellationDesc"));
		String vineyardDescription = cursor.getString(cursor.getColumnIndex("vineyardDescription"));
		String tierDescription = cursor.getString(cursor.getColumnIndex("tierDescription"));
		String critic = cursor.getString(cursor.getColumnIndex("critic"));
		
		holder.brandText.setText(brandName);
		// Each non-empty part gets a trailing ", " so that empty parts drop out without leaving
		// doubled commas; critic gets none because it always comes last.
		if ( grantor.length() > 0 ) grantor += ", ";
		if ( tierDescription.length() > 0 ) tierDescription += ", ";
		if ( vintage.length() > 0 ) vintage += ", ";
		if ( varietal.length() > 0 ) varietal += ", ";
		if ( appellation.length() > 0 ) appellation += ", ";
		if ( vineyardDescription.length() > 0 ) vineyardDescription += ", ";
		// The parts are joined in this order: vintage, varietal, appellation, vineyard, tier,
		// publication, critic. For example, vintage "2012" and varietal "Merlot" with every other
		// part empty give "2012, Merlot, " before trimming.
		String grantorItem = vintage + varietal + appellation + vineyardDescription + tierDescription + grantor + critic;				
		// Strips the one trailing separator left when critic is empty, so the example above
		// becomes "2012, Merlot".
		grantorItem = grantorItem.replaceAll(", $", "");		
		holder.grantoritemText.setText(grantorItem);
		holder.accoladeText.setText(accolade);
		
	}
}
