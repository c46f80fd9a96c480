/*
 * Runs a single login request in the background without any view and delivers the result to
 * LoginActivity only while the fragment is resumed. onActivityCreated starts AsyncLogin once.
 * onPreExecute shows a progress dialog that cannot be cancelled. onPostExecute stores the response
 * and processes it at once if the fragment is in front; otherwise onResume picks it up later.
 * processResponse dismisses the progress, then shows a failure message or calls FinishLogin, and
 * clears the response so it is handled only once.
 */
package com.evrovio.gallogateway.phone;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.evrovio.common.AsyncTask;
import com.evrovio.common.ui.EvrovioAuthMsgSupport;
import com.evrovio.common.ui.EvrovioProgressDialogSupport;
import com.evrovio.gallogateway.data.GalloWebServices;

public class LoginFragment extends Fragment
{
    AsyncLogin mTask;
    GalloWebServices.LoginResponse response = null;
    String hashedPass = null;
    private DialogFragment progress = null;
    /**
     * This stays null until the first onResume, and null counts as not in front.
     */
    private Boolean isInFront;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mTask and response across activity recreation, so a
        // rotation does not restart the request.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The null check stops a second request when a retained fragment attaches to a new
        // activity.
        if (mTask == null)
        {
            mTask = new AsyncLogin();
            mTask.execute(getArguments().getString("username"), getArguments()
                    .getString("password"));

        }
    }

    public class AsyncLogin extends AsyncTask<String, Void, GalloWebServices.LoginResponse>
    {
        // The application, since the activity may be recreated while the login runs
        private Context context;

        public AsyncLogin()
        {
            super(android.os.Process.THREAD_PRIORITY_DEFAULT);
        }

        @Override
        protected GalloWebServices.LoginResponse doInBackground(String... params)
        {
            // Runs on the worker thread. params[0] is the username and params[1] the password, in
            // the order onActivityCreated passes them.
            return GalloWebServices.Login(params[0], params[1], context);
        }

        @Override
        protected void onPostExecute(GalloWebServices.LoginResponse response)
        {
            LoginFragment.this.response = response;
            
            // Checking null first avoids unboxing a null Boolean.
            if (LoginFragment.this.isInFront != null && LoginFragment.this.isInFront == true)
            {
                LoginFragment.this.processResponse();
            }
        }

        @Override
        protected void onPreExecute()
        {
            context = getActivity().getApplicationContext();
            progress = new EvrovioProgressDialogSupport("Authenticating...",
                    "Please wait while you are authenticated.");
            // The user cannot dismiss the dialog while authentication runs. Only processResponse
            // closes it.
            progress.setCancelable(false);
            progress.show(getActivity().getSupportFragmentManager(), "authenticating");
        }

    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        LoginFragment.this.isInFront = false;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        LoginFragment.this.isInFront = true;
        
        if (this.response != null)
        {
            processResponse();
        }
    }
    
    /**
     * For a failure, userTypes containing "distributor" selects the distributor message. Anything
     * else, including a null list, selects winery. For success, the credentials go back to the
     * activity from the original arguments.
     */
    protected void processResponse()
    {
        progress.dismiss();
        if (response != null)
        {
            if (response.isSuccess == false)
            {
                DialogFragment newFragment;

                if (response.userTypes != null && response.userTypes.contains("distributor"))
                {
                    newFragment = new EvrovioAuthMsgSupport("", "distributor");
                }
                else
                {
                    newFragment = new EvrovioAuthMsgSupport("", "winery");
                }

                newFragment.show(getActivity().getSupportFragmentManager(), "mydialog");
            }
            else
            {
                LoginActivity act = (LoginActivity) getActivity();
                act.FinishLogin(getArguments().getString("username"), getArguments()
                        .getString("password"), response);
            }
            // Clearing the response stops a later onResume from handling the same result again.
            this.response = null;
        }
    }
}
