/*
 * Shows the sign-in form, checks credentials through a retained LoginFragment, and requires terms
 * acceptance before passing the session to the application and opening LoggedInActivity. Login
 * reads both fields and adds the fragment. The fragment calls FinishLogin back on success, which
 * stores username, password and response in fields. It then either shows the terms view or, for a
 * user already on record, clicks the accept button itself. AcceptedTermsClick records the
 * acceptance, saves or clears the remembered credentials according to the two check boxes,
 * registers the session with the application and finishes. Remembered values and the accepted-user
 * list live in SharedPreferencesHelper under fixed keys that onCreate and onResume read back.
 */
package com.evrovio.gallogateway.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adobe.mobile.Config;
import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.urbanairship.analytics.Analytics;
import com.urbanairship.google.PlayServicesUtils;
import com.urbanairship.richpush.RichPushMessage;
import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.common.ui.EvrovioOKDialogSupport;
import com.evrovio.gallogateway.data.GalloWebServices;
import com.evrovio.gallogateway.phone.inbox.AbstractInboxFragment;
import com.evrovio.gallogateway.phone.inbox.MessageActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends SherlockFragmentActivity implements AbstractInboxFragment.Listener
{

    public static final String EXTRA_MESSAGE_ID = "com.evrovio.gallogateway.phone.EXTRA_MESSAGE_ID";

    public final static String EXTRA_NAVIGATE_ITEM = "com.evrovio.gallogateway.phone.EXTRA_NAVIGATE_ITEM";

    public static final int INBOX_ITEM = 1;

    GalloGatewayPhone app;

    /**
     * These three are set only by FinishLogin and read by AcceptedTermsClick, which uses
     * response.responseSessionID. Until a login succeeds they are null.
     */
    private String username;
    private String password;
    private GalloWebServices.LoginResponse response;

    /**
     * Offers Google Play Services error resolution only when the Play Store is present, then
     * reports the activity start to push analytics.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if (PlayServicesUtils.isGooglePlayStoreAvailable())
        {
            PlayServicesUtils.handleAnyPlayServicesError(this);
        }
        Analytics.activityStarted(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The cast requires the application object to be a GalloGatewayPhone.
        app = (GalloGatewayPhone) getApplicationContext();
        Config.setContext(getApplicationContext());
        SiteCatalyst.manager(this).trackView("Login Screen");
        
        // skip the login screen if the application already has a session
        if (app.isLoggedIn())
        {
            // finish only schedules the close. Execution continues into super.onCreate and the
            // layout setup below for this instance.
            Intent intent = new Intent(this.getApplicationContext(),
                    LoggedInActivity.class);
            startActivity(intent);

            finish();
        }
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);

        // Each remembered value is restored, and its check box ticked, only when
        // AcceptedTermsClick last saved the matching flag as true.
        if (SharedPreferencesHelper.getInstance(this).getBoolean(
                "SAVE_USERNAME", false))
        {
            SetUsername();
        }

        if (SharedPreferencesHelper.getInstance(this).getBoolean(
                "SAVE_PASSWORD", false))
        {
            SetPassword();
        }

        // A launching intent with a "title" extra opens the screen with an OK dialog. The
        // "message" extra is read without a null check.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().getString("title") != null)
        {
            String title = getIntent().getExtras().getString("title");
            String message = getIntent().getExtras().getString("message");

            DialogFragment newFragment = new EvrovioOKDialogSupport(title, message);
            newFragment.show(getSupportFragmentManager(), "dialog");
        }

        // The terms page starts loading here, so its content is already on the way by the time
        // FinishLogin makes the terms view visible.
        WebView wv = (WebView) findViewById(R.id.termsWebView);
        wv.loadUrl("https://mobileaccess.winery.example/gateway/terms.html");

        Button buttonReject = (Button) findViewById(R.id.buttonReject);
        // An alpha of 128 out of 255 draws the reject button at about half opacity. Rejecting only
        // hides the terms, and no session is stored.
        buttonReject.getBackground().setAlpha(128);
        buttonReject.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideTerms();
            }

        });

        Button buttonAccept = (Button) findViewById(R.id.buttonAccept);
        // Accept uses a named listener class because FinishLogin also fires it with performClick
        // for users who accepted before.
        buttonAccept.setOnClickListener(new AcceptedTermsClick());

        Button button = (Button) findViewById(R.id.w2dbutton);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Login(v);
            }
        });

        // By Java precedence the test is (event present and key is Enter) or the IME Done action.
        // Either one triggers the same path as tapping the login button. Returning false leaves
        // the event unconsumed.
        EditText password = (EditText) findViewById(R.id.editText2);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView view, int actionId,
                    KeyEvent event)
            {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    button.performClick();
                }

                return false;
            }

        });

    }
    
    /**
     * The saved password is re-applied on every resume, so the field is refilled whenever the
     * screen comes back to the front while the flag is set.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (SharedPreferencesHelper.getInstance(this).getBoolean(
                "SAVE_PASSWORD", false))
        {
            SetPassword();
        }
    }

    /**
     * Fills the username from SAVED_USERNAME, or with an empty string if absent. Ticking the box
     * keeps the choice when AcceptedTermsClick saves again.
     */
    public void SetUsername()
    {
        EditText username = (EditText) findViewById(R.id.editText1);
        username.setText(SharedPreferencesHelper.getInstance(this).getString(
                "SAVED_USERNAME", ""));
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox1);
        checkBox.setChecked(true);
    }

    /**
     * Same as SetUsername, but for SAVED_PASSWORD and the password check box.
     */
    public void SetPassword()
    {
        EditText password = (EditText) findViewById(R.id.editText2);
        password.setText(SharedPreferencesHelper.getInstance(this).getString(
                "SAVED_PASSWORD", ""));
        CheckBox checkBox = (CheckBox) findViewById(R.id.passwordCheckBox);
        checkBox.setChecked(true);
    }

    /**
     * Both fields must be non-empty, otherwise a "Required Fields Missing" dialog appears and
     * nothing is sent. The credentials travel as fragment arguments under "username" and
     * "password". LoginFragment reads them and hands them back to FinishLogin. The fragment is
     * added without a container, so it has no view and only runs the request.
     */
    public void Login(View view)
    {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token only identifies the window, so the password field's token works here.
        imm.hideSoftInputFromWindow(findViewById(R.id.editText2)
                .getWindowToken(), 0);

        EditText et = (EditText) findViewById(R.id.editText1);
        String vUser = et.getText().toString();

        et = (EditText) findViewById(R.id.editText2);
        String vPass = et.getText().toString();

        if (vUser.length() > 0 && vPass.length() > 0)
        {
            LoginFragment loginFragment = new LoginFragment();
            Bundle args = new Bundle();
            args.putString("username", vUser);
            args.putString("password", vPass);
            loginFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(loginFragment, "loginFragment").commit();
        }
        else
        {
            DialogFragment newFragment = new EvrovioOKDialogSupport("Required Fields Missing",
                    "Please enter both a username and password to continue.");
            newFragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * The list is one string with each accepted name wrapped in "***". For example,
     * "***ann******bob***" contains "***bob***", so bob matches. Pattern.quote makes the asterisks
     * and any regex characters in the name literal. Case-insensitive matching treats "Bob" and
     * "bob" as the same user. An empty list never matches.
     */
    private boolean HasAcceptedTerms(String username)
    {
        String termsAcceptedUsersString = SharedPreferencesHelper.getInstance(
                this)
                .getString("ACCEPTED_TERMS_USERS", "");

        Pattern pat = Pattern.compile(Pattern.quote("***" + username + "***"),
                Pattern.CASE_INSENSITIVE);
        Matcher mat = pat.matcher(termsAcceptedUsersString);
        boolean termsAccepted = mat.find();
        
        return termsAccepted;
    }
    
    /**
     * Called by LoginFragment only for a successful response. The fields must be set before the
     * click, because AcceptedTermsClick reads them. performClick runs that listener synchronously,
     * so a returning user skips the terms screen.
     */
    public void FinishLogin(String username, String password, GalloWebServices.LoginResponse response)
    {
        this.username = username;
        this.password = password;
        this.response = response;
             
        if (HasAcceptedTerms(username))
        {
            Button buttonAccept = (Button) findViewById(R.id.buttonAccept);
            buttonAccept.performClick();
        }
        else
        {
            View termsView = findViewById(R.id.termsView);
            termsView.setVisibility(View.VISIBLE);    
        }               
    }

    /**
     * While the terms view is visible, back behaves like Reject instead of leaving the activity.
     */
    @Override
    public void onBackPressed()
    {
        // check if terms are up and back button pressed means hide the terms screen
        View termsView = findViewById(R.id.termsView);
        if (termsView.getVisibility() == View.VISIBLE)
        {
            hideTerms();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * INVISIBLE keeps the view's layout space. Scrolling to the top means the next showing of the
     * terms starts at the beginning.
     */
    private void hideTerms()
    {
        View termsView = findViewById(R.id.termsView);
        termsView.setVisibility(View.INVISIBLE);
        ScrollView termsScrollView = (ScrollView) findViewById(R.id.termsScrollView);
        termsScrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Shows a fragment, reusing one already added under the tag
     */
    public void showFragment(Fragment fragmentIn, String tag, String title, int showGNB)
    {
        // recreate and resetStack are false, so an existing fragment under the tag is reused and
        // fragmentIn is ignored.
        showFragment(fragmentIn, tag, title, showGNB, false, false);
    }
    
    /**
     * With recreate true, an existing fragment under the tag is removed in its own commit, then
     * fragmentIn is added to fragment_container. With recreate false, an existing fragment is
     * shown in place of fragmentIn. When no fragment has the tag, fragmentIn is always added.
     * title, showGNB and resetStack do not affect the result.
     */
    public void showFragment(Fragment fragmentIn, String tag, String title, int showGNB, boolean recreate, boolean resetStack)
    {
    	Fragment alreadyCreatedFragment = getSupportFragmentManager().findFragmentByTag(tag);
    	
    	if ((alreadyCreatedFragment != null && recreate))
    	{
    		FragmentTransaction removeExisting = getSupportFragmentManager().beginTransaction();
    		removeExisting.remove(alreadyCreatedFragment).commit();
    	}
    	
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    	if (alreadyCreatedFragment != null && !recreate)
    	{
    		fragmentIn = alreadyCreatedFragment;
    	}
    	else
    	{
    		ft.add(R.id.fragment_container, fragmentIn, tag);
    	}

        // Any exception from show or commit is caught here and not passed to the caller.
        try
        {
            ft.show(fragmentIn).commit();
        }
        catch (Exception e)
        {

        }

    }

    /**
     * Completes the login from the fields FinishLogin set, whether the user tapped accept or
     * FinishLogin clicked it. The username is appended to the list only when missing, so repeat
     * logins add no duplicates. Each check box decides whether its value is stored or reset to an
     * empty string. The session is then registered and LoggedInActivity replaces this screen.
     */
    private class AcceptedTermsClick implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            if (!HasAcceptedTerms(username))
            {
                // no record of the user accepting terms
                String termsAcceptedUsersString = SharedPreferencesHelper.getInstance(
                        LoginActivity.this).getString("ACCEPTED_TERMS_USERS", "");
                // Example: list "***ann***" plus bob becomes "***ann******bob***".
                SharedPreferencesHelper.getInstance(LoginActivity.this).setString(
                        "ACCEPTED_TERMS_USERS",
                        termsAcceptedUsersString + "***" + username + "***");
            }

            EditText password = (EditText) findViewById(R.id.editText2);
            password.setText("");

            CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox1);
            if (checkBox.isChecked())
            {
                SharedPreferencesHelper.getInstance(LoginActivity.this)
                        .setBoolean("SAVE_USERNAME", true);
                SharedPreferencesHelper.getInstance(LoginActivity.this)
                        .setString("SAVED_USERNAME", username);
            }
            else
            {
                SharedPreferencesHelper.getInstance(LoginActivity.this)
                        .setBoolean("SAVE_USERNAME", false);
                SharedPreferencesHelper.getInstance(LoginActivity.this)
                        .setString("SAVED_USERNAME", "");
            }

            CheckBox passwordCheckBox = (CheckBox) findViewById(R.id.passwordCheckBox);
            if (passwordCheckBox.isChecked())
            {
                SharedPreferencesHelper.getInstance(LoginActivity.this)
                        .setBoolean("SAVE_PASSWORD", true);
                // This is the password field FinishLogin stored, not the text box cleared above.
                SharedPreferencesHelper.getInstance(LoginActivity.this)
                        .setString("SAVED_PASSWORD", LoginActivity.this.password);
            }
            else
            {
                SharedPreferencesHelper.getInstance(LoginActivity.this)
                        .setBoolean("SAVE_PASSWORD", false);
                SharedPreferencesHelper.getInstance(LoginActivity.this)
                        .setString("SAVED_PASSWORD", "");
            }

            GalloGatewayPhone app = (GalloGatewayPhone) getApplicationContext();
            // The session ID from the login response goes to the application together with the
            // username.
            app.Login(response.responseSessionID, username);

            Intent intent = new Intent(getApplicationContext(),
                    LoggedInActivity.class);
            startActivity(intent);

            finish();
        }

    }

    /**
     * Results from started activities are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * Opening an inbox message does nothing on this screen.
     */
    @Override
    public void onMessageOpen(RichPushMessage message)
    {
    }

    /**
     * Helper method to show a message with the given message ID
     * 
     * @param messageId
     *            The message ID
     */
    private void showRichPushMessage(String messageId)
    {
        Intent intent = new Intent(this, MessageActivity.class);
        // This uses its own literal key, not EXTRA_MESSAGE_ID declared above.
        intent.putExtra("com.urbanairship.richpush.sample.EXTRA_MESSAGE_ID_KEY", messageId);
        startActivity(intent);
    }
}
