/*
 * Built the same way as EngagementFragment, but it keeps no reference to its WebView, so nothing
 * outside can reload the page. Only the session id is sent.
 */
package com.evrovio.gallogateway.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovio.gallogateway.GalloGateway;

/**
 * Where To Dine: the web proxy's where-to-dine page for the current session in a WebView.
 */
public class W2DFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = null;
		// A restored instance removes itself and returns no view. commitAllowingStateLoss lets the
		// removal go through even when state was saved.
		if (savedInstanceState != null) {
			// Restored from saved state: remove this fragment instead of building its view
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		} else {
			view = inflater.inflate(R.layout.web_view_screen, container, false);
			WebView webView = (WebView) view.findViewById(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new AWebChromeClient());
			webView.setWebViewClient(new WebViewClient());

			GalloGateway app = (GalloGateway) getActivity().getApplicationContext();
			// The session id is appended as is, without encoding.
			webView.loadUrl(getString(R.string.where_to_dine_url) + "?sessionid=" + app.getSessionId());
		}
		return view;
	}
}
