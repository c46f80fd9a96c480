// Stand-in for the old sticky list headers library (its package is not served): a cursor adapter
// that shows a section header above the first row of each header id.
package com.emilsjolander.components.StickyListHeaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Each list item is a vertical LinearLayout holding the header view, then the row view. The
 * header is visible only on the first row and where the header id differs from the row above.
 */
public abstract class StickyListHeadersCursorAdapter extends SimpleCursorAdapter {

	public StickyListHeadersCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	protected abstract View newHeaderView(Context context, Cursor cursor);

	protected abstract void bindHeaderView(View view, Context context, Cursor cursor);

	/**
	 * Rows with equal ids share one header.
	 */
	protected abstract long getHeaderId(Context context, Cursor cursor);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		LinearLayout wrapper;
		if (convertView == null) {
			wrapper = new LinearLayout(mContext);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.addView(newHeaderView(mContext, cursor));
			wrapper.addView(newView(mContext, cursor, wrapper));
		} else {
			wrapper = (LinearLayout) convertView;
		}

		boolean showHeader = true;
		if (position > 0) {
			long headerId = getHeaderId(mContext, cursor);
			cursor.moveToPosition(position - 1);
			showHeader = getHeaderId(mContext, cursor) != headerId;
			cursor.moveToPosition(position);
		}
		View header = wrapper.getChildAt(0);
		if (showHeader) {
			bindHeaderView(header, mContext, cursor);
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}
		bindView(wrapper.getChildAt(1), mContext, cursor);
		return wrapper;
	}
}
