package com.evrovio.gallogateway;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evrovio.gallogateway.data.R;

/**
 * UI-less fragment that opens an email chooser for a text built on the device and then removes
 * itself. Its arguments are "subject", "title" and "description".
 */
public class GenericEmailFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		String subject = getArguments().getString("subject");
		String title = getArguments().getString("title");
		String description = getArguments().getString("description");

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		// The body is the title, the description, then the confidentiality string resource, each
		// after a blank line.
		String body = title + "\n\n" + description + "\n\n" + getResources().getString(R.string.email_confidentiality);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));

		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
	}
}
