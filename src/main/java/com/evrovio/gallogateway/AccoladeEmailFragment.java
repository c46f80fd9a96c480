package com.evrovio.gallogateway;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evrovio.gallogateway.data.R;

/**
 * UI-less fragment that opens an email chooser for one accolade and then removes itself. Its
 * arguments are "contentTitle" (the subject), "finPub" and "comments" (the body).
 */
public class AccoladeEmailFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		String contentTitle = getArguments().getString("contentTitle");
		String finPub = getArguments().getString("finPub");
		String comments = getArguments().getString("comments");

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, contentTitle);
		// The body is the publication line, the critic's comments, then the confidentiality
		// string resource, each after a blank line.
		String body = finPub + "\n\n" + comments + "\n\n" + getResources().getString(R.string.email_confidentiality);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));

		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
	}
}
