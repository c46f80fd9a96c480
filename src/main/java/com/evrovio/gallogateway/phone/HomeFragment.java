/*
 * Builds the home screen's grid of tiles. Each tile lazily creates one child screen, asks the
 * hosting LoggedInActivity to show it and, for most tiles, reports the tap and view to
 * SiteCatalyst. Whenever the screen starts or is unhidden, it starts AsyncHttpInvoke with the last
 * stored username. The challenges tile is wired only when the stored role string contains
 * "engage"; otherwise its layout is removed. Child fragments are kept in fields, so repeated taps
 * reuse the same instance.
 */
package com.evrovio.gallogateway.phone;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.common.UsefulAndroidMethods;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.ui.EvrovioOKDialogSupport;
import com.evrovio.gallogateway.GalloGateway;
import com.evrovio.gallogateway.ScreenDataHolder;
import com.evrovio.gallogateway.data.MobileSetting;
import com.evrovio.gallogateway.data.helpers.AsyncHttpInvoke;

public class HomeFragment extends Fragment{
	
	/**
	 * TAG is the fragment-manager tag LoggedInActivity uses to find this instance, and DISPLAYTAG
	 * becomes the action bar title.
	 */
	public final static String TAG = "homeFragment";
	public final static String DISPLAYTAG = "Home";
	
    /**
     * These use the same key strings and value as the constants in LoggedInActivity.
     */
    public static final String EXTRA_MESSAGE_ID = "com.evrovio.gallogateway.phone.EXTRA_MESSAGE_ID";
    public static final String EXTRA_NAVIGATE_ITEM = "com.evrovio.gallogateway.phone.EXTRA_NAVIGATE_ITEM";
    public static final int INBOX_ITEM = 1;
	
	public HomeFragment(){		
	}

	 @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
     }
    
    @Override
    public void onStart() {
    	super.onStart();    	
    	// onStart covers the first display, and onHiddenChanged covers returns to this screen,
    	// because LoggedInActivity switches screens by hiding and showing fragments rather than
    	// re-adding them, so onStart does not run again then.
    	invokeCache();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    }
    
    
  
    @Override 
    public void onHiddenChanged(boolean hidden) {    

        // refresh the cache whenever the fragment is shown again
        super.onHiddenChanged(hidden);         
        if (!hidden) {
            invokeCache();
        }
    }
    
    /**
     * Reads the username saved under LAST_SUCCESSFUL_USERNAME, falling back to an empty string,
     * and passes it as the single argument to a new AsyncHttpInvoke; a fresh task object is built
     * on every call. It needs an attached activity, since getActivity() is dereferenced.
     */
    public void invokeCache(){
    	
    	GalloGateway app = (GalloGateway) getActivity().getApplicationContext();
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(app);
    		String cachedUsername =  helper.getString("LAST_SUCCESSFUL_USERNAME", "");
    	
    	AsyncHttpInvoke newInvoke = new AsyncHttpInvoke();
    	
    	newInvoke.execute(cachedUsername);
    	
    
    }
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {// Inflate the xml file for the fragment 
		
		// The view stays null on the restore path, so a recreated instance has no view and only
		// removes itself.
		View view = null;
		
		if ( savedInstanceState != null ) {
			// a restored instance is removed instead of being shown again
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
		else {
			view = inflater.inflate(R.layout.home_screen, container, false);
			
			// Each tile follows the same pattern: create the target fragment once, ask the host to
			// show it under a fixed tag, then record analytics. The cast requires this fragment to
			// live inside LoggedInActivity. The three-argument showFragment passes GNB 0, so the
			// new screen inherits the highlighted nav item, for example R.id.home when opened from
			// here.
			final ImageButton wines = (ImageButton) view.findViewById(R.id.wineicon);			
			OnClickListener winesListen = new OnClickListener() {
				@Override
				public void onClick(View v) {									
					if (mWinesFragment == null) {
						mWinesFragment  = new WinesFragment();						
					}
					LoggedInActivity lia = (LoggedInActivity) getActivity();
					lia.showFragment(mWinesFragment, "winesFragment", "Wines");						
					
	                SiteCatalyst siteCatalyst;
	                siteCatalyst = SiteCatalyst.manager();            
	                siteCatalyst.trackIconTap("Wine Icon");
	                siteCatalyst.trackView("Wine Screen");
	                
	                // Only the wine tile sets a button selection; the spirits tile sets just the
	                // screen name and does not touch the selection.
	                ScreenDataHolder screenDataHolder = ScreenDataHolder.getInstance();
	                screenDataHolder.setScreen("Wine Screen");
	                screenDataHolder.setButtonSelection("Alpha");	                
					
				}
			};
			wines.setOnClickListener(winesListen);
			
			
			final ImageButton spirits = (ImageButton) view.findViewById(R.id.spiritsicon);			
	        OnClickListener spiritslisten = new OnClickListener() {
	            @Override
	            public void onClick(View v) {                	
	            	
	            	if (mSpiritsFragment == null) {	            		
	            		mSpiritsFragment = new SpiritsFragment();
	            	}
	            	
	            	
	                LoggedInActivity lia = (LoggedInActivity) getActivity();
	            	lia.showFragment(mSpiritsFragment, "spiritsFragment", "Spirits");
	                
	                SiteCatalyst siteCatalyst;
	                siteCatalyst = SiteCatalyst.manager();            
	            	siteCatalyst.trackIconTap("Spirits Icon");
	            	siteCatalyst.trackView("Spirits Screen");
	            	
	            	ScreenDataHolder screenDataHolder = ScreenDataHolder.getInstance();
	            	screenDataHolder.setScreen("Spirits Screen");
	                
	            }

	        };       
			spirits.setOnClickListener(spiritslisten);			

			
			// Unlike the wine and spirits tiles, this tile and the search tile do not update
			// ScreenDataHolder.
			final ImageButton thematicPrograms = (ImageButton) view.findViewById(R.id.thematicicon);
			OnClickListener thematicProgramsListen = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (mThematicProgramsFragment == null) {
						mThematicProgramsFragment = new ThematicProgramsFragment();
					}
					
					LoggedInActivity lia = (LoggedInActivity) getActivity();
					lia.showFragment(mThematicProgramsFragment, "thematicProgramsFragment", "Thematic Programs");					
					
	                SiteCatalyst siteCatalyst;
	                siteCatalyst = SiteCatalyst.manager();            
	            	siteCatalyst.trackIconTap("Thematic Programs Icon");
	            	siteCatalyst.trackView("Thematic Programs Screen");
	                
				}
			};
			thematicPrograms.setOnClickListener(thematicProgramsListen);
			
			
			final ImageButton brandSearch = (ImageButton) view.findViewById(R.id.searchicon);			
	         OnClickListener brandSearchListen = new OnClickListener() {
	              @Override
	              public void onClick(View v) {   
	            	  
	            	  if (mAdvSearchFragment == null) {
	            		  mAdvSearchFragment = new AdvSearchFragment();
	            	  }
	            	  
	            	  LoggedInActivity lia = (LoggedInActivity) getActivity();
	            	  lia.showFragment(mAdvSearchFragment, "advSearchFragment", "Advanced Search");	                  
		              
		              SiteCatalyst siteCatalyst;
		              siteCatalyst = SiteCatalyst.manager();
		              siteCatalyst.trackIconTap("Brand Search Icon");
		              siteCatalyst.trackView("Brand Search Screen");
		              
	            	  
		              
	              }

	          };       
			 brandSearch.setOnClickListener(brandSearchListen);
			 
			 final ImageButton w2d = (ImageButton) view.findViewById(R.id.w2ddineicon);			
	       	        OnClickListener w2dListen = new OnClickListener() {
	       	            @Override
	       	            public void onClick(View v) {   

			                // Where To Dine needs the network. When offline, an error dialog is
			                // shown and nothing else happens, so no fragment is created and no
			                // analytics are sent.
			                if (!UsefulAndroidMethods.isOnline(getActivity())){		                    
			                    DialogFragment newFragment = new EvrovioOKDialogSupport("Error", "No internet connection detected.  Please check settings and try again."); 
			                    newFragment.show(getActivity().getSupportFragmentManager(), "dialog");		                    
			                }			                
			                else {
			                	if (w2dFragment == null) {
			                		w2dFragment = new W2DFragment();
			                	}
			                	
			       	            LoggedInActivity lia = (LoggedInActivity) getActivity();
			       	            lia.showFragment(w2dFragment, "w2dFragment", "Where To Dine");	       	                
			       	                
			       	            SiteCatalyst siteCatalyst;
			       	            siteCatalyst = SiteCatalyst.manager();
			       	            siteCatalyst.trackIconTap("Where To Dine Icon");
			       	            siteCatalyst.trackView("Where To Dine Screen");
			                }
	       	            }

	       	        };       
       	       w2d.setOnClickListener(w2dListen);
			
       	    OfflineDatabase.getCursorFromQuery(MobileSetting.MobileSettingOffline.getRoles(),this.getActivity());
            
       	    boolean engage;
        	SharedPreferencesHelper helper = null;
        	helper = SharedPreferencesHelper.getInstance(this.getActivity().getApplicationContext());
      		// The role check is a case-sensitive substring test on the stored role string, which
      		// defaults to empty. For example, "sales,engage" enables the tile, while "Engage" or
      		// an empty value does not.
      		String engRole =  helper.getString("LAST_SUCCESSFUL_ROLE", "");
            if(engRole.contains("engage")){
            	engage=true;
            }else{
            	engage=false;
            }
            
            final ImageButton engbutton = (ImageButton) view.findViewById(R.id.challengesicon);
            LinearLayout LLHB = (LinearLayout) view.findViewById(R.id.LLHBottom);
            LinearLayout LLc = (LinearLayout) view.findViewById(R.id.LLchallenges);
            
            // Without the role, the challenges container is removed from the bottom row, so the
            // button found above is no longer on screen and gets no listener.
            if (!engage){
            	LLHB.removeView(LLc);
            }else{
            
            	OnClickListener engagelisten = new OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	// The first tap builds the engagement screen; later taps reuse that instance
                	// but call reloadEngFragment on it before it is shown again.
                	if(engFragment == null) {                		
                		engFragment = new EngagementFragment();               		
                	} else {
                		engFragment.reloadEngFragment();
                	}
                	
                    LoggedInActivity lia = (LoggedInActivity) getActivity();
                    lia.showFragment(engFragment, "engFragment", "Challenges");
                }
                
                
            };        	
        	engbutton.setOnClickListener(engagelisten);
            }
			return view;
		}
		
		return view;
	}		
	
	/**
	 * These child screens belong to this home instance and stay null until the matching tile is
	 * first tapped. LoggedInActivity also looks fragments up by tag, so an already added screen is
	 * reused rather than added twice.
	 */
	W2DFragment w2dFragment;
    EngagementFragment engFragment;
	WinesFragment mWinesFragment;
	SpiritsFragment mSpiritsFragment;
	ThematicProgramsFragment mThematicProgramsFragment;
	AdvSearchFragment mAdvSearchFragment;
}
