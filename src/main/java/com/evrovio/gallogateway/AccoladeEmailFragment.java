/*
 * Reads its three arguments in onResume and passes them to GenericEmailFragment.send, which opens
 * the chooser and then removes this fragment, so the chooser opens once.
 */
package com.evrovio.gallogateway;

import android.support.v4.app.Fragment;

/**
 * UI-less fragment that opens an email chooser for one accolade and then removes itself. Its
 * arguments are "contentTitle" (the subject), "finPub" and "comments" (the body).
 */
public class AccoladeEmailFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		String contentTitle = getArguments().getString("contentTitle");
		// A missing argument is null and appears in the body as the text null.
		String finPub = getArguments().getString("finPub");
		String comments = getArguments().getString("comments");

		// The body is the publication line, then the critic's comments.
		GenericEmailFragment.send(this, contentTitle, finPub, comments);
	}
}
