/*
 * The constructor stores the URL, context and brand. onClick first records the tap with the
 * tracking manager, then fires an ACTION_VIEW intent for the URL. service is package-private, so a
 * subclass in this package can rename it.
 */
package com.evrovio.gallogateway.data.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;

/**
 * Opens a brand's Twitter page in the browser and tracks the tap as the "Twitter" service
 * (OnFacebookClickListener names its own service).
 */
public class OnUrlClickListener implements OnClickListener {

	String url;
	Context context;
	String brand;
	String service = "Twitter";

	public OnUrlClickListener(String theUrl, Context ctx, String theBrand) {
		url = theUrl;
		context = ctx;
		brand = theBrand;
	}

	@Override
	public void onClick(View v) {
		// Tracking runs before the launch, so the tap is recorded even if starting the activity
		// then fails.
		SiteCatalyst.manager(context).userDidSelectSocialMediaService(service, brand);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Only a context outside an activity needs a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
