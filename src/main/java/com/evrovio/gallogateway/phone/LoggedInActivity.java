/*
 * Hosts all logged-in screens in one container and moves between them with showFragment. That
 * method hides the current fragment, adds the target or reuses it by tag, and records the previous
 * screen on a back stack that onBackPressed walks. Each screen is tracked as an EvrovioFragment
 * holding its fragment, tag, title and highlighted nav item, which refresh applies to the action
 * bar. A status banner is redrawn whenever the status manager posts to this activity's handler. A
 * push msgId extra can open a URL fragment on create or resume.
 */
package com.evrovio.gallogateway.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;
import com.evrovio.common.data.sync.MediaCacheApp;
import com.evrovio.gallogateway.LaunchURLFragment;
import com.evrovio.gallogateway.phone.inbox.AbstractInboxFragment;
import com.evrovio.gallogateway.phone.inbox.InboxFragment;
import com.evrovio.gallogateway.phone.inbox.MessageActivity;
import com.evrovio.gallogateway.phone.preference.PushPreferencesActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

public class LoggedInActivity extends SherlockFragmentActivity implements AbstractInboxFragment.Listener {
	
    public static final String EXTRA_MESSAGE_ID = "com.evrovio.gallogateway.phone.EXTRA_MESSAGE_ID";
    public static final String EXTRA_NAVIGATE_ITEM = "com.evrovio.gallogateway.phone.EXTRA_NAVIGATE_ITEM";
    public static final int INBOX_ITEM = 1;

    Menu activityMenu;

	/**
	 * The screen now shown. It stays null until the first showFragment call commits, and onResume
	 * uses that to decide whether to open the home screen.
	 */
	EvrovioFragment mCurrentFragment;		

	/**
	 * Previously shown screens, newest on top; showFragment pushes to it, pops it or clears it.
	 */
	Stack<EvrovioFragment> fragmentStack;
	boolean empty = true;
	/**
	 * Set in onCreate and cleared by the first showFragment that commits, which then swaps in a
	 * fresh HomeFragment.
	 */
	boolean justCreated = true;

	private void updateStatus() {

		GalloGatewayPhone app = (GalloGatewayPhone)LoggedInActivity.this.getApplicationContext();

		LinearLayout status_message = (LinearLayout)findViewById(R.id.status_message);
		TextView statusText = (TextView)findViewById(R.id.statustext);

		// check the incoming message type to see if we should show the messages
		String sText = app.getStatusManager().getStatusText();
		// A null or empty status text hides the banner with GONE, so it takes no space.
		if ((sText != null) && !sText.equals("")) {
			status_message.setVisibility(View.VISIBLE);
			statusText.setText(sText);
		}
		else {
			status_message.setVisibility(View.GONE);
		}		

	}

	/**
	 * Registered with the status manager in onCreate. Any message, whatever it carries, only makes
	 * the activity re-read the status text.
	 */
	static class MessageHandler extends Handler {

		LoggedInActivity activity;

		MessageHandler(LoggedInActivity activity) {			
			this.activity = activity; 
		}
		
		@Override
		public void handleMessage(final Message msg) {
			
			this.activity.updateStatus();
			
		
		}
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		

		super.onCreate(savedInstanceState);
		justCreated = true;

		Bundle extras = getIntent().getExtras(); 	

		setContentView(R.layout.logged_in_screen);			

		fragmentStack = new Stack<LoggedInActivity.EvrovioFragment>();
		
		GalloGatewayPhone app = (GalloGatewayPhone)LoggedInActivity.this.getApplicationContext();
		app.getStatusManager().addStatusHandler(new MessageHandler(LoggedInActivity.this));	
		
		updateStatus();
		
		// if the push message has a result-url link, launch it
		try {
			
			// The message is looked up in the rich push inbox by id. Its raw JSON needs an "extra"
			// object with a non-empty "resUrl", which calculateMediaURL turns into the URL given
			// to LaunchURLFragment. A missing key makes JSONObject.get throw; that, or any other
			// failure here, is printed and ignored.
			String msgId = getIntent().getStringExtra("msgId");
			
			if (msgId!=null && (!msgId.isEmpty())) {
			
				RichPushMessage msg = UAirship.shared().getRichPushManager().getRichPushInbox().getMessage(msgId);
				JSONObject jObj = msg.getRawMessageJSON();
				JSONObject extraObj = (JSONObject) jObj.get("extra");
				if (extraObj!=null) {
					String urlToLaunch = (String) extraObj.get("resUrl");					
					if (urlToLaunch != null && !urlToLaunch.isEmpty()) {
						
						// use the centralized way to resolve the media path
						MediaCacheApp cacheApp = (MediaCacheApp) LoggedInActivity.this.getApplicationContext();									
						String externalUrl = cacheApp.calculateMediaURL(urlToLaunch);
						LaunchURLFragment launchFragment = new LaunchURLFragment();
						Bundle bundle = new Bundle();
						bundle.putString("URL", externalUrl);
						launchFragment.setArguments(bundle);
										
						if (this!=null) {
							// The fragment is added with a tag but no container, so it takes no
							// place in the layout.
							this.getSupportFragmentManager().beginTransaction().add(launchFragment, "launchFragment").commit();
						}
					}
				}
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// handle the message only one time
		getIntent().removeExtra("msgId");	
		
	}
	
	/**
	 * A msgId on a new intent is picked up by the onResume that follows, since onCreate does not
	 * run again.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		
		// keep the new intent to make it accessible
		setIntent(intent);		
	}
	
	@Override
	public void onResume() {

		super.onResume();

		// The first resume, or any resume before a screen has committed, opens Home with R.id.home
		// highlighted.
		if (mCurrentFragment == null) {
			showFragment(new HomeFragment(), HomeFragment.TAG, HomeFragment.DISPLAYTAG, R.id.home);
		}
							
		try {
			String msgId = getIntent().getStringExtra("msgId");

			if (msgId!=null && (!msgId.isEmpty())) {

				RichPushMessage msg = UAirship.shared().getRichPushManager().getRichPushInbox().getMessage(msgId);
				JSONObject jObj = msg.getRawMessageJSON();
				JSONObject extraObj = (JSONObject) jObj.get("extra");
				if (extraObj!=null) {
					String urlToLaunch = (String) extraObj.get("resUrl");					
					if (urlToLaunch != null && !urlToLaunch.isEmpty()) {

						// use the centralized way to resolve the media path
						MediaCacheApp cacheApp = (MediaCacheApp) LoggedInActivity.this.getApplicationContext();									
						String externalUrl = cacheApp.calculateMediaURL(urlToLaunch);
						LaunchURLFragment launchFragment = new LaunchURLFragment();
						Bundle bundle = new Bundle();
						bundle.putString("URL", externalUrl);
						launchFragment.setArguments(bundle);

						if (this!=null) {
							this.getSupportFragmentManager().beginTransaction().add(launchFragment, "launchFragment").commit();
						}
					}
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		getIntent().removeExtra("msgId");	

		refresh();
	}

	/**
	 * Title and nav highlight come from mCurrentFragment; nothing changes while it is null.
	 */
	public void refresh() {

		if (mCurrentFragment != null) {
			getSupportActionBar().setTitle(mCurrentFragment.title);
			setSelectedGNB(mCurrentFragment.GNB);
		}	

	}

	/**
	 * When a fragment with the same tag exists and recreate is false, that instance is shown and
	 * fragment_in is discarded; with recreate, the old one is removed and fragment_in is added. On
	 * a commit failure the method returns before touching the stack or mCurrentFragment.
	 * resetStack clears the stack, showing the top entry pops it, and otherwise the old screen is
	 * pushed. Example: from Home, opening Wines leaves [Home]; pressing back shows Home, which
	 * matches the top, so the stack pops to [].
	 */
	public void showFragment(Fragment fragment_in, String tag, String title, int showGNB, boolean recreate, boolean resetStack) {

		
		Fragment alreadyCreatedFragment = getSupportFragmentManager().findFragmentByTag(tag);	

		if (alreadyCreatedFragment != null && recreate) {
			
			FragmentTransaction removeExisting = getSupportFragmentManager().beginTransaction();
			removeExisting.remove(alreadyCreatedFragment).commit();		

		}
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


		// hide the software keyboard and the current fragment before switching
		if (mCurrentFragment != null && (!mCurrentFragment.fragment.equals(fragment_in))){
			try { 
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(mCurrentFragment.fragment.getView().getApplicationWindowToken(), 0);
			} catch (Exception e) {}			

			ft.hide(mCurrentFragment.fragment);	

		}

		if (alreadyCreatedFragment != null && (!recreate)) {
			fragment_in = alreadyCreatedFragment;			
		}				
		else {
			ft.add(R.id.fragment_container, fragment_in, tag);
		}
		
		
		try {
			ft.show(fragment_in).commit();
		}
		catch (Exception e) {
			// a failed commit is swallowed and the switch is abandoned
			return;
		}	    

		// On the first successful switch after onCreate, the container is replaced with a new
		// HomeFragment under HomeFragment.TAG, and that instance is the one recorded as current.
		if (justCreated) {            	
			fragment_in = new HomeFragment();
			FragmentTransaction justCreatedft = getSupportFragmentManager().beginTransaction();
			justCreatedft.replace(R.id.fragment_container, fragment_in, HomeFragment.TAG).commitAllowingStateLoss();
			justCreated = false;            	
		}    

		if (resetStack) {
			fragmentStack.clear();
		}		
		else if ((fragmentStack.size() > 0) && (fragment_in.equals(fragmentStack.peek().fragment))) {			
			fragmentStack.pop();			
		}		
		else if (mCurrentFragment != null) {
			fragmentStack.add(mCurrentFragment);
		}        

		// A GNB of 0 means keep the nav item already highlighted; for example, a tile opened from
		// Home with the three-argument overload keeps R.id.home.
		if (showGNB == 0 && mCurrentFragment != null) {
			showGNB = mCurrentFragment.GNB;
		}

		mCurrentFragment = new EvrovioFragment();
		mCurrentFragment.fragment = fragment_in;
		mCurrentFragment.tag = tag;
		mCurrentFragment.title = title;
		mCurrentFragment.GNB = showGNB;

		refresh();


	}

	public void showFragment(Fragment fragment_in, String tag, String title, int showGNB) {
		showFragment(fragment_in, tag, title, showGNB, false, false);
	}

	public void showFragment(Fragment fragment_in, String tag, String title) {
		showFragment(fragment_in, tag, title, 0, false, false);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		activityMenu = menu;
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_logged_in, menu);
				
		return true;
	}


	public void setSelectedGNB(int selectMe) {

		// Until onCreateOptionsMenu stores the menu there is nothing to update, so the call does
		// nothing.
		if (activityMenu == null) {
			return;
		}
		
		// Only these five menu ids are nav icons. Each gets its highlighted drawable when it
		// matches selectMe and its plain drawable otherwise; other menu items are untouched.
		List<Integer> gnbIcons = Arrays.asList(R.id.home, R.id.resources, R.id.social, R.id.notifications, R.id.favorites);
		MenuItem mi;
		
		
		for (int x = 0; x < activityMenu.size(); x++) {			
			mi = activityMenu.getItem(x);
			
			if (gnbIcons.contains(mi.getItemId())) {
								
				if (mi.getItemId() == selectMe) {
					switch (mi.getItemId()) {
					case R.id.home:
						mi.setIcon(R.drawable.home_highlighted);
						break;
					case R.id.favorites:
						mi.setIcon(R.drawable.star_highlighted);
						break;
					case R.id.resources:
						mi.setIcon(R.drawable.folder_highlighted);
						break;
					case R.id.social:
						mi.setIcon(R.drawable.silhouette_highlighted);
						break;
					case R.id.notifications:
						mi.setIcon(R.drawable.mail_highlighted);
						break;
					default:
						break;
					}
				}			
				else {
					switch (mi.getItemId()) {
					case R.id.home:
						mi.setIcon(R.drawable.home);
						break;
					case R.id.favorites:
						mi.setIcon(R.drawable.star);
						break;
					case R.id.resources:
						mi.setIcon(R.drawable.folder);
						break;
					case R.id.social:
						mi.setIcon(R.drawable.silhouette);
						break;
					case R.id.notifications:
						mi.setIcon(R.drawable.mail);
						break;
					default:
						break;
					}
				}				
			}
		}
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.resync:
			
			GalloGatewayPhone app = (GalloGatewayPhone)this.getApplicationContext();    

			app.startDataSync();
			
			return true;				
		
		case R.id.settings:
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
			return true;
		case R.id.uasettings:
			Intent uaintent = new Intent(getApplicationContext(), PushPreferencesActivity.class);
			startActivity(uaintent);
			return true;			
		case R.id.logout:
			
			GalloGatewayPhone galloApp = (GalloGatewayPhone)this.getApplicationContext();
			galloApp.Logout(this, null, null);		
						
			finish();
			
			return true;
			
		case R.id.home:
			// Home is the only nav item that clears the back stack; the others push the current
			// screen. Each case builds a new fragment, but showFragment reuses any existing
			// fragment with the same tag.
			showFragment(new HomeFragment(), HomeFragment.TAG, HomeFragment.DISPLAYTAG, R.id.home, false, true);			
			return true;
		case R.id.favorites:
			showFragment(new FavoritesFragment(), "favoriteFragment", "Favorites", R.id.favorites, false, false);			
			return true;
		case R.id.resources:
			showFragment(new ResourcesFragment(), "resourcesFragment", "Resources", R.id.resources, false, false);			
			return true;
		case R.id.social:
			showFragment(new SocialFragment(), "socialFragment", "Social", R.id.social, false, false);	
			return true;
		case R.id.notifications:	
			showFragment(new InboxFragment(), "inboxFragment", "Notifications", R.id.notifications, false, false);								
			
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	
	@Override
	public void onBackPressed() {		
		
		// Back shows the top entry without popping it here; showFragment pops it because the
		// fragment it finds by tag equals the top entry. With an empty stack, the default back
		// behaviour runs.
		if (fragmentStack.size() > 0) {
			EvrovioFragment frag = fragmentStack.peek();
			showFragment(frag.fragment, frag.tag, frag.title, frag.GNB);
		} else {
				super.onBackPressed();
		}		
	}

	/**
	 * One navigation entry: the fragment, its fragment-manager tag, the action bar title and the
	 * menu id highlighted while it is shown.
	 */
	public static class EvrovioFragment {	
		public Fragment fragment;
		public String tag;
		String title;	
		public int GNB;
	}
	
	
	/**
	 * Called by the inbox fragment when a message is opened; the message id goes to
	 * MessageActivity under the extra key below.
	 */
	public void onMessageOpen(RichPushMessage msg){
        showRichPushMessage(msg.getMessageId());
    }
	
    /**
     * Helper to show a push message, using the MessageActivity.
     *
     * @param messageId The message id.
     */
    private void showRichPushMessage(String messageId) {

        // Open the message details view
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("com.urbanairship.richpush.sample.EXTRA_MESSAGE_ID_KEY", messageId);
        startActivity(intent);
    }
	
}
