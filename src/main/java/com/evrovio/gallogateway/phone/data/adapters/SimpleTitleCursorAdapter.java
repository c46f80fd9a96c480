/*
 * Shows one title per row, taken from the cursor's title column. newView inflates the item and
 * stores its text view in a SimpleTitleHolder, and bindView sets the text through that cached
 * view.
 */
package com.evrovio.gallogateway.phone.data.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.evrovio.gallogateway.data.helpers.SimpleTitleHolder;
import com.evrovio.gallogateway.phone.R;

public class SimpleTitleCursorAdapter extends SimpleCursorAdapter implements Filterable {
	private static int layout = R.layout.simple_title_list_item;
	
	/**
	 * The superclass gets no cursor and empty mappings because the title is bound by hand in
	 * bindView; rows appear only once a cursor is supplied.
	 */
	public SimpleTitleCursorAdapter(Context context) {
		super(context, layout,
				null, new String[] {}, new int[] {},
				0);		
		
	}	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layout, parent, false);
		TextView titleText = (TextView)view.findViewById(R.id.title);
		
		
		SimpleTitleHolder holder = new SimpleTitleHolder();
		holder.titleText = titleText;
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		SimpleTitleHolder holder = (SimpleTitleHolder)view.getTag();
		// getColumnIndex returns -1 if the cursor has no title column, so the query must select
		// one.
		String title = cursor.getString(cursor.getColumnIndex("title"));
		
		holder.titleText.setText(title);
		
		
	}

	

}
