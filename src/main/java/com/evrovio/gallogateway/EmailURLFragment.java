/*
 * Finds a shareable public URL for a content item and opens an email chooser. The subject is the
 * content title, and the body is the URL followed by a confidentiality note. The arguments give an
 * internal URL, an external URL and a title. When the two URLs are equal, the fragment builds a
 * successful response itself; otherwise AsyncShareContent asks the web service for the public URL
 * using the session id. In both cases processResponse handles response only while the fragment is
 * resumed, either from onPostExecute or from the next onResume, and then clears it. The fragment
 * is retained so the lookup and its result survive activity recreation.
 */
package com.evrovio.gallogateway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.evrovio.common.AsyncTask;
import com.evrovio.common.UsefulAndroidMethods;
import com.evrovio.common.ui.EvrovioOKDialogSupport;
import com.evrovio.common.ui.EvrovioProgressDialogSupport;
import com.evrovio.gallogateway.data.CrossEntityQueries;
import com.evrovio.gallogateway.data.R;

import org.apache.http.HttpStatus;

public class EmailURLFragment extends Fragment {

	private DialogFragment progress = null;
    /**
     * Null until the first onPause or onResume; onPostExecute treats null as not in front.
     */
    private Boolean isInFront;
	AsyncShareContent mTask;
	String mUrl;
	CrossEntityQueries.CrossEntityQueriesOnline.GetPublicURLResponse response;
	String contentTitle;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mTask is assigned only when a network lookup is started; the shortcut path leaves it
        // null.
        if (mTask == null) {
        	mUrl = getArguments().getString("internalContentUrl");
        	contentTitle = getArguments().getString("contentTitle");
        	
        	String externalUrl = getArguments().getString("externalContentUrl"); //sometimes mUrl really is the external URL
        	// internalContentUrl must be present, since equals is called on it. When it matches
        	// the external URL, no request is made and the URL is used as is.
        	if (mUrl.equals(externalUrl)) {
        		// Filled in to look like a successful lookup, so processResponse takes the email
        		// path with this URL.
        		response = new CrossEntityQueries.CrossEntityQueriesOnline.GetPublicURLResponse();
        		response.externalUrl = mUrl;
        		response.responseCode = HttpStatus.SC_OK;
        		response.isSuccess = true;
        	} else {
        		mTask = new AsyncShareContent();
        		mTask.execute(new String[] { mUrl });
        	}
        }
    }

	@Override
    public void onPause() {
        super.onPause();
        isInFront = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isInFront = true;
        // Handles a result that arrived, or was built, while the fragment was not resumed.
        if (response != null)
        {
        	processResponse();
        }
    }

    protected void processResponse() {
    	// progress is null when the response was built locally without a lookup. The catch
    	// absorbs that.
    	try { progress.dismiss(); } catch (Exception ex) { }
    	if (response != null) {
    		// A 401 hands off to session-expiry handling and closes the host activity. Any code
    		// other than 200 shows the error dialog, and 200 builds the email.
    		if (response.responseCode == HttpStatus.SC_UNAUTHORIZED) 
    		{
                GalloGateway app = (GalloGateway)getActivity().getApplicationContext();
    			app.handle401(getActivity());
    			getActivity().finish();
    		} 
    		else if (response.responseCode != HttpStatus.SC_OK) 
    		{
    			DialogFragment newFragment = new EvrovioOKDialogSupport("Error", "The content you've requested is not available at this time.  Please try again later.");
    			newFragment.show(getActivity().getSupportFragmentManager(), "dialog");            	
    		} 
    		else 
    		{
    			
    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    			emailIntent.setType("text/plain");
     			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, contentTitle);
    			// The body is the public URL, two newlines, then the email_confidentiality string
    			// resource.
    			String body = response.externalUrl + "\n\n" + getResources().getString(R.string.email_confidentiality);
    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
         	    // The chooser lets the user pick the sending app, with subject and body already
         	    // filled in.
         	    getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));       	
    		}
    		
    		// Clearing the result stops a later onResume from sending the email again.
    		response = null;
    	
    	}
    }
    
    public class AsyncShareContent extends AsyncTask<String, Void, CrossEntityQueries.CrossEntityQueriesOnline.GetPublicURLResponse>
    {
    	// The application, since the activity may be recreated while the lookup runs
    	private Context context;
    	public AsyncShareContent() { super(android.os.Process.THREAD_PRIORITY_DISPLAY); }
        @Override
        protected void onPreExecute() {
        	context = getActivity().getApplicationContext();
            // Show progress dialog, or an error if offline.
        	if (!UsefulAndroidMethods.isOnline(getActivity())) {
        		DialogFragment newFragment = new EvrovioOKDialogSupport("Error", "No internet connection detected.  Please check settings and try again.");
        		newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        		cancel(true);
        	} else {
				progress = new EvrovioProgressDialogSupport("Locating Content...", "Please wait while your content is located.");
				progress.show(getActivity().getSupportFragmentManager(), "retrievingExternalUrl");
        	}
        }

        @Override
        protected CrossEntityQueries.CrossEntityQueriesOnline.GetPublicURLResponse doInBackground(String... params)
        {
        	CrossEntityQueries.CrossEntityQueriesOnline.GetPublicURLResponse response;
        	String internalContentUrl = params[0];
            // context holds the application set in onPreExecute, which is why this cast to
            // GalloGateway holds.
            GalloGateway app = (GalloGateway)context;
            String sessionID = app.getSessionId();
        	// With no session id the request is skipped and null is returned. processResponse then
        	// only dismisses the progress dialog and shows nothing, and onResume ignores the null.
        	if (sessionID == null || sessionID.length() == 0) 
			{
        		response = null;
			} 
        	else 
			{
        		response = CrossEntityQueries.CrossEntityQueriesOnline.getPublicURL(internalContentUrl, sessionID, context);
        	}
        	return response;
        	
        }

        @Override
        protected void onPostExecute(CrossEntityQueries.CrossEntityQueriesOnline.GetPublicURLResponse response) 
        {
           	// Kept on the outer fragment so a result that comes back while paused waits for
           	// onResume.
           	EmailURLFragment.this.response = response;
           	if (isInFront != null && isInFront)
           	{
           		processResponse();
           	}
        }
    }
}
