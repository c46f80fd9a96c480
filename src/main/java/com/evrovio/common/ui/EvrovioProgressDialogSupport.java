/*
 * Uses the same argument scheme as EvrovioOKDialogSupport. The constructor stores the title and
 * message, and onCreateDialog builds a new ProgressDialog from them each time the dialog is
 * created, including after recreation.
 */
package com.evrovio.common.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/*
 * 	A DialogFragment showing a title and a message over an indeterminate progress indicator.
 * 	Subclasses read the same "title" and "message" arguments.
 */

public class EvrovioProgressDialogSupport extends DialogFragment {

	static final String TAG_TITLE = "title";
	static final String TAG_MESSAGE = "message";

	/**
	 * The platform uses this public no-argument constructor when it recreates the fragment.
	 */
	public EvrovioProgressDialogSupport() {

	}

	/**
	 * The values are kept in the arguments Bundle, so they survive recreation.
	 */
	public EvrovioProgressDialogSupport(String title, String message) {
		Bundle bundle = new Bundle();
		bundle.putString(TAG_TITLE, title);
		bundle.putString(TAG_MESSAGE, message);
		setArguments(bundle);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getArguments().getString(TAG_TITLE));
		dialog.setMessage(getArguments().getString(TAG_MESSAGE));
		// Indeterminate shows a spinner with no progress value. The dialog has no button, so the
		// caller has to dismiss the fragment.
		dialog.setIndeterminate(true);
		return dialog;
	}
}
