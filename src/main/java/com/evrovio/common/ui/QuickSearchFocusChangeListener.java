/*
 * Focus listener that hides the soft keyboard once the watched view loses focus, reaching the
 * input method service through the context given at construction.
 */
package com.evrovio.common.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class QuickSearchFocusChangeListener implements View.OnFocusChangeListener {
	Context context;
	
	public QuickSearchFocusChangeListener(Context context) {
		this.context = context;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 hides the keyboard however it was opened.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

	}
}
