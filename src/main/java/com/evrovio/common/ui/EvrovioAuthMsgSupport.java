/*
 * Builds an alert dialog whose body is a WebView showing a bundled HTML login-error page picked by
 * user type. The title and user type travel in the fragment's argument bundle, set by the
 * two-argument constructor or newInstance and read back in onCreateDialog. For "distributor" it
 * adds a Reset button that opens a password-reset page and shows the distributor page; any other
 * type gets only Try Again and the winery page.
 */
package com.evrovio.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

/*
 * 	A DialogFragment for showing a WebView for the login failures.
 */

public class EvrovioAuthMsgSupport extends DialogFragment {
			
	static final String TAG_TITLE = "title";
	static final String TAG_USERTYPE = "userType";
	
	public EvrovioAuthMsgSupport() {
		
	}
	
	/**
	 * Arguments, unlike fields, are restored when the system recreates the fragment.
	 */
	public EvrovioAuthMsgSupport(String title, String userType) {
		Bundle bundle = new Bundle();
		bundle.putString(TAG_TITLE, title);
		bundle.putString(TAG_USERTYPE, userType);
		setArguments(bundle);
	}
	
	/**
	 * Returns a separate fragment built through the empty constructor; the instance it is called
	 * on keeps its own arguments.
	 */
	public EvrovioAuthMsgSupport newInstance(String title, String userType) {
		
	    EvrovioAuthMsgSupport frag = new EvrovioAuthMsgSupport();
	    Bundle bundle = new Bundle();
	    bundle.putString(TAG_TITLE, title);
	    bundle.putString(TAG_USERTYPE, userType);
	    frag.setArguments(bundle);
	    return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String title = getArguments().getString(TAG_TITLE);
		String userType = getArguments().getString(TAG_USERTYPE);
		int theme = android.R.style.Theme_Holo_Light_Dialog;
		AlertDialog.Builder dialogBuild = new AlertDialog.Builder(getActivity(), theme);
		dialogBuild.setTitle(title);
		// Only the exact, case-sensitive "distributor" gets Reset; "Distributor" or "winery" skips
		// it.
		if (userType.equals("distributor")) {
			dialogBuild.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final String url = "https://webauth.example/PortalLogin/EmailResetPassword";
					// ACTION_VIEW with a web address hands the page to whatever app handles it.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);          
				}
			});
		}
		
		dialogBuild.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retrying only closes the dialog; nothing here resubmits the login.
				dismiss();
			}
		});
		
		WebView webView = new WebView(getActivity());
		
		String errorPageUrl;
		if (userType.equals("distributor")) {
			errorPageUrl = "file:///android_asset/distributor-login-error.html";
		} else {
			errorPageUrl = "file:///android_asset/winery-login-error.html";
		}
		webView.loadUrl(errorPageUrl);
		dialogBuild.setView(webView);
		return dialogBuild.create();
	}
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // setStyle has to run here in onCreate, before onCreateDialog builds the dialog.
	    int style = DialogFragment.STYLE_NO_TITLE;
	    int theme = android.R.style.Theme_Holo;
	    setStyle(style, theme);
	}
	
    @Override
    public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	
    	super.onDismiss(dialog);
    }

	
}
