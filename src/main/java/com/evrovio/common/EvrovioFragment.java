/*
 * Declares a single no-argument callback, onFragmentResume, for implementing classes to provide.
 */
package com.evrovio.common;

public interface EvrovioFragment {
	public void onFragmentResume();
}
