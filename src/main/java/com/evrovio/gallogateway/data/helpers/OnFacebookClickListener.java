/*
 * Reuses OnUrlClickListener unchanged except for the service name; the constructor sets service
 * after super, which replaces the Twitter default.
 */
package com.evrovio.gallogateway.data.helpers;

import android.content.Context;

/**
 * Opens a brand's Facebook page in the browser and tracks the tap as the "Facebook" service. The
 * page id is not used; the only caller passes null.
 */
public class OnFacebookClickListener extends OnUrlClickListener {

	public OnFacebookClickListener(String theUrl, String theId, Context ctx, String theBrand) {
		super(theUrl, ctx, theBrand);
		service = "Facebook";
	}
}
