package com.evrovio.gallogateway.phone.data.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.emilsjolander.components.StickyListHeaders.StickyListHeadersCursorAdapter;
import com.evrovio.gallogateway.data.helpers.SimpleTitleHolder;
import com.evrovio.gallogateway.phone.R;
import com.evrovio.gallogateway.phone.data.helpers.ChoiceLists;

/**
 * Brand list grouped under sticky business-unit headers. Rows show the "title" column. Headers
 * show the ChoiceLists value for brandBUCategory.
 */
public class BrandBUStickyHeaderAdapter extends StickyListHeadersCursorAdapter implements Filterable {

	private static int layout = R.layout.simple_title_list_item;

	private ChoiceLists cl = new ChoiceLists();

	/**
	 * A CursorAdapter used to populate a ListView for Brands.
	 * <p>
	 * 
	 * @param context
	 *            the context of this adapter
	 */
	public BrandBUStickyHeaderAdapter(Context context) {
		super(context, layout, null, new String[0], new int[0], 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(layout, parent, false);

		TextView titleText = (TextView) view.findViewById(R.id.title);
		SimpleTitleHolder holder = new SimpleTitleHolder();
		holder.titleText = titleText;
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		SimpleTitleHolder holder = (SimpleTitleHolder) view.getTag();
		String title = cursor.getString(cursor
				.getColumnIndex("title"));

		holder.titleText.setText(title);
	}

	// here, we define the header layout
	@Override
	protected View newHeaderView(Context context, Cursor cursor) {
		View view = LayoutInflater.from(context).inflate(R.layout.sticky_header, null);
		TextView titleText = (TextView) view.findViewById(R.id.title);
		SimpleTitleHolder holder = new SimpleTitleHolder();
		holder.titleText = titleText;
		view.setTag(holder);
		return view;
	}

	@Override
	protected void bindHeaderView(View view, Context context, Cursor cursor) {
		SimpleTitleHolder holder = (SimpleTitleHolder) view.getTag();

		// get the business unit and match it with a choice.
		String brandBUCategory = cursor.getString(cursor
				.getColumnIndex("brandBUCategory"));

		// look up the id
		ChoiceLists.Choice choice = cl.getBrandBUChoice(brandBUCategory);

		// A category with no matching choice gets an empty header text.
		holder.titleText.setText(choice != null ? choice.value : "");

	}

	// here we can return any identifier that is unique to the header
	// content this will allow duplicate rows to go under one header
	// and will
	// help keep the sticky header in place when sliding rows up
	@Override
	protected long getHeaderId(Context context, Cursor cursor) {

		String brandBUCategory = cursor.getString(cursor
				.getColumnIndex("brandBUCategory"));

		// look up the id
		ChoiceLists.Choice choice = cl.getBrandBUChoice(brandBUCategory);

		// Unmatched categories all map to id 0, so their rows share one header with empty text.
		// Choice ids must differ between categories to keep headers apart.
		return choice != null ? choice.id : 0;
	}
}
