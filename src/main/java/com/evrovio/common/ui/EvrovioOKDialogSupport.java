/*
 * Callers build it with the two-argument constructor. onCreateDialog reads the title and message
 * back from the arguments, the fragment's only state, so an instance recreated through the empty
 * constructor shows the same text.
 */
package com.evrovio.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/*
 * 	A DialogFragment showing a title and a message with an OK button that closes it.
 */

public class EvrovioOKDialogSupport extends DialogFragment {

	static final String TAG_TITLE = "title";
	static final String TAG_MESSAGE = "message";

	/**
	 * The platform uses this public no-argument constructor when it recreates the fragment.
	 */
	public EvrovioOKDialogSupport() {

	}

	/**
	 * The values are kept in the arguments Bundle, so they survive recreation.
	 */
	public EvrovioOKDialogSupport(String title, String message) {
		Bundle bundle = new Bundle();
		bundle.putString(TAG_TITLE, title);
		bundle.putString(TAG_MESSAGE, message);
		setArguments(bundle);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuild = new AlertDialog.Builder(getActivity());
		// getArguments is null on an instance made with the empty constructor that was never given
		// arguments, so this line needs setArguments to have run first.
		dialogBuild.setTitle(getArguments().getString(TAG_TITLE));
		dialogBuild.setMessage(getArguments().getString(TAG_MESSAGE));
		// A button with no listener closes the dialog.
		dialogBuild.setPositiveButton("OK", null);
		// The dialog is returned unshown; DialogFragment shows it when the fragment itself is
		// shown.
		return dialogBuild.create();
	}
}
