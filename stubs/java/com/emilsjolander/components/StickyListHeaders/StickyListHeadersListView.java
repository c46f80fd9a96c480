// Stand-in for the old sticky list headers library (its package is not served): the list view
// itself is a plain ListView; StickyListHeadersCursorAdapter draws the section headers.
package com.emilsjolander.components.StickyListHeaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView for a StickyListHeadersCursorAdapter. Headers scroll with their rows.
 */
public class StickyListHeadersListView extends ListView {

	/**
	 * Unlike the library's view, no header stays pinned on top here.
	 */
	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
