/*
 * Each activity shows one page. onCreate reads the extra, lets the application's calculateMediaURL
 * map it, and loads the result; nothing is kept after that.
 */
package com.evrovio.gallogateway.phone;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.evrovio.common.data.sync.MediaCacheApp;

/**
 * Shows the page named by the "launchUrl" extra, resolved through calculateMediaURL, in a WebView.
 * Links open inside the same WebView.
 */
public class GenericWebView extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_screen);

		String launchUrl = getIntent().getStringExtra("launchUrl");
		// The application object must be a MediaCacheApp, or this cast throws ClassCastException.
		MediaCacheApp app = (MediaCacheApp) getApplicationContext();

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new AWebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		// The mapped URL is loaded as returned. A missing extra reaches calculateMediaURL as null.
		webView.loadUrl(app.calculateMediaURL(launchUrl));
	}
}
