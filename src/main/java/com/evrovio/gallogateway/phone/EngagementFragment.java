/*
 * onCreateView builds the WebView and loads the page once, and reloadEngFragment reuses that view.
 * onDestroyView clears the field, so a reload that comes between a destroy and the next create
 * does nothing.
 */
package com.evrovio.gallogateway.phone;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.gallogateway.GalloGateway;

/**
 * Challenges: the web proxy's challenges page for the last successful user and the current
 * session in a WebView. HomeFragment calls reloadEngFragment when the icon is tapped again.
 */
public class EngagementFragment extends Fragment {

	/**
	 * Set while the view exists, null before onCreateView and after onDestroyView.
	 */
	WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = null;
		// A restored instance returns a null view, so no page loads for it.
		if (savedInstanceState != null) {
			// Restored from saved state: remove this fragment instead of building its view
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		} else {
			view = inflater.inflate(R.layout.web_view_screen, container, false);
			webView = (WebView) view.findViewById(R.id.webView);
			// Scripts are enabled for the page, and the plain WebViewClient keeps link navigation
			// inside this WebView.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new AWebChromeClient());
			webView.setWebViewClient(new WebViewClient());

			GalloGateway app = (GalloGateway) getActivity().getApplicationContext();
			// Empty when no login has succeeded yet, which gives username= with no value.
			String username = SharedPreferencesHelper.getInstance(app).getString("LAST_SUCCESSFUL_USERNAME", "");
			// Uri.encode keeps names with spaces or & intact, so j doe becomes j%20doe. The
			// session id is appended without encoding.
			webView.loadUrl(getString(R.string.challenges_url) + "?username=" + Uri.encode(username) + "&sessionid=" + app.getSessionId());
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		webView = null;
	}

	/**
	 * Reloads the page. Without a view yet (the tap came before the fragment was shown) there is
	 * nothing to reload: onCreateView loads the page then.
	 */
	public void reloadEngFragment() {
		if (webView != null) {
			// reload repeats the current page, so a changed username is not picked up until the
			// view is rebuilt.
			webView.reload();
		}
	}
}
