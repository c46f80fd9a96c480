/*
 * Both email fragments share the static send; this one supplies its own three arguments when it
 * resumes. The chooser is started through the fragment's activity, and the fragment is then
 * removed through that activity's support fragment manager.
 */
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

		// Removal happens inside send, so this runs once for each time the fragment is added.
		send(this, subject, title, description);
	}

	/**
	 * Opens the chooser for a text/plain mail whose body is the two parts, then the
	 * confidentiality string resource, each after a blank line; then removes the fragment.
	 */
	static void send(Fragment fragment, String subject, String first, String second) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		// With first A and second B, the body is A, a blank line, B, a blank line, then the
		// confidentiality text. A null part appears as null.
		String body = first + "\n\n" + second + "\n\n" + fragment.getResources().getString(R.string.email_confidentiality);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		// The chooser asks the user to pick an app every time instead of using a stored default.
		fragment.getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));

		// commit only schedules the removal, which happens after the chooser has been started.
		fragment.getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
	}
}
