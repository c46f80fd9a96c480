/*
 * Settings preference that asks for confirmation and clears the application's media cache only
 * when the user picks the positive button. The constructor sets the title, message and button
 * labels, and onDialogClosed acts on the result.
 */
package com.evrovio.gallogateway.data.helpers;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.evrovio.gallogateway.GalloGateway;

public class ClearCacheDialog extends DialogPreference {
    
	public ClearCacheDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setDialogTitle("Clear media cache");
        setDialogMessage("Are you sure you would like to delete all cached media? This action cannot be undone.");
        setPositiveButtonText("Clear cache");
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // When the user confirms, clear the media cache.
        // When the user selects "Cancel", do nothing.
        if (positiveResult) {
        	
        	// The application object must be GalloGateway or this cast throws.
        	GalloGateway gg = (GalloGateway) getContext().getApplicationContext();
        	gg.clearMediaCache();
        	
        }
    }

}
