/*
 * Empty WebChromeClient subclass that leaves all inherited callbacks at their defaults.
 */
package com.evrovio.gallogateway.phone;

import android.webkit.WebChromeClient;

public class AWebChromeClient extends WebChromeClient {

}	// public class AWebChromeClient
