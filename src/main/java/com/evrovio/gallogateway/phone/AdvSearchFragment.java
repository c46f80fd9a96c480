/*
 * Advanced search screen with two tabs: one filters brands by country and varietal, the other
 * filters items by country, varietal, rating and price. onSyncComplete starts AsyncLoadLists,
 * which reads four option lists from the offline database into an AsyncLoadListsResponse. Its
 * onPostExecute stores the result and fills the spinners through processResponse if the fragment
 * is resumed; otherwise onResume does it later. The search buttons map each spinner position to a
 * key in savedResponse. They then run the offline query and open the results fragment through
 * LoggedInActivity, or show a dialog when nothing matches.
 */
package com.evrovio.gallogateway.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.common.AsyncTask;
import com.evrovio.common.UsefulAndroidMethods;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.DataSyncListener;
import com.evrovio.common.data.sync.DataSyncServiceBinder;
import com.evrovio.common.ui.EvrovioOKDialogSupport;
import com.evrovio.common.ui.EvrovioViewSelectorButton;
import com.evrovio.gallogateway.data.Brand;
import com.evrovio.gallogateway.data.CrossEntityQueries;
import com.evrovio.gallogateway.data.DropDownListOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvSearchFragment extends Fragment implements DataSyncListener {
	
	public static final String TAG = "advSearchFragment";
	public static final String DISPLAYTAG = "Advanced Search";
	/**
	 * Created in onCreate and bound in onStart and unbound in onStop, so binding follows the
	 * visible lifetime rather than the view's.
	 */
	DataSyncServiceBinder binder;
	/**
	 * The first four spinners belong to the item tab and the last two to the brand tab;
	 * processResponse gives paired spinners the same adapter.
	 */
	Spinner cooSpinner;
	Spinner varietalsSpinner;
	Spinner ratingSpinner;
	Spinner priceSpinner;
	Spinner cooBrandSpinner;
	Spinner varietalsBrandSpinner;
	EditText filterText;
	/**
	 * Stays null until the first onPause or onResume, which is why onPostExecute checks for null
	 * before comparing it.
	 */
	private Boolean isInFront;
	

	/**
	 * Lists still waiting to be shown; processResponse sets it back to null once the adapters are
	 * installed, so a later onResume does not rebuild them.
	 */
	AsyncLoadListsResponse response; 
	/**
	 * Keeps the most recent lists after response is cleared, because the search click handlers
	 * need the key lists to turn spinner positions into query values.
	 */
	AsyncLoadListsResponse savedResponse;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields, including savedResponse and binder, across
		// activity recreation.
		setRetainInstance(true);
		binder = new DataSyncServiceBinder(this,getActivity());
	}

	@Override 
	public View onCreateView
		(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		// The fragment is being recreated from saved state; just remove it.
		if (savedInstanceState != null) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}else{
	
		view = inflater.inflate(R.layout.adv_search_fragment, null);
		
		final EvrovioViewSelectorButton brandSearch = (EvrovioViewSelectorButton) view.findViewById(R.id.brandSearch);
		final EvrovioViewSelectorButton itemSearch = (EvrovioViewSelectorButton) view.findViewById(R.id.itemSearch);
		final ImageButton commitBrandButton = (ImageButton) view.findViewById(R.id.brandSearchButton);
		final ImageButton commitItemButton = (ImageButton) view.findViewById(R.id.itemSearchButton);
		final ImageButton clearBrandButton = (ImageButton) view.findViewById(R.id.brandClearButton);
		final ImageButton clearItemButton = (ImageButton) view.findViewById(R.id.itemClearButton);
		
		final View brandSearchLayout = view.findViewById(R.id.brandSearchLayout);
		final View itemSearchLayout = view.findViewById(R.id.itemSearchLayout);
		// Maps each tab button to the layout it shows, so toggleViews can switch both tabs using
		// this one table.
		final HashMap<EvrovioViewSelectorButton, View> topNav = new HashMap<EvrovioViewSelectorButton, View>();
		topNav.put(brandSearch, brandSearchLayout);
		topNav.put(itemSearch, itemSearchLayout);
		
		cooSpinner = (Spinner) view.findViewById(R.id.cooSpinner);
		varietalsSpinner = (Spinner) view.findViewById(R.id.varietalsSpinner);
		ratingSpinner = (Spinner) view.findViewById(R.id.ratingSpinner);
		priceSpinner = (Spinner) view.findViewById(R.id.priceSpinner);
		cooBrandSpinner = (Spinner) view.findViewById(R.id.cooBrandSpinner);
		varietalsBrandSpinner = (Spinner) view.findViewById(R.id.varietalsBrandSpinner);
		
		brandSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				EvrovioViewSelectorButton.toggleViews(topNav, brandSearch);
			}
		});
		
		itemSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				EvrovioViewSelectorButton.toggleViews(topNav, itemSearch);
			}
		});
		
		// Position 0 in each list is the "[Select]" entry added in doInBackground, so setting 0
		// clears a filter back to "no choice".
		clearItemButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				cooSpinner.setSelection(0);
				varietalsSpinner.setSelection(0);
				ratingSpinner.setSelection(0);
				priceSpinner.setSelection(0);
			}
		});
		
		clearBrandButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				cooBrandSpinner.setSelection(0);
				varietalsBrandSpinner.setSelection(0);
			}
		});

		commitBrandButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The brand search needs at least one criterion. For example, country at 0 and
				// varietal at 3 passes, and the country key stored is the empty default.
				if (cooBrandSpinner.getSelectedItemPosition() == 0 && varietalsBrandSpinner.getSelectedItemPosition() == 0){
					DialogFragment newFragment = new EvrovioOKDialogSupport("Error", "Please select one or more search criteria to continue.");
					newFragment.show(getActivity().getSupportFragmentManager(), "dialog");

				} else {
					Bundle searchArgs = new Bundle();
					// If savedResponse is null or a position falls outside a key list, the
					// exception stops the remaining puts. The missing keys then read back as null
					// from getString.
					try {
						searchArgs.putString("coo", savedResponse.cooKeyList.get(cooBrandSpinner.getSelectedItemPosition()));
						searchArgs.putString("varietal", savedResponse.varietalKeyList.get(varietalsBrandSpinner.getSelectedItemPosition()));
					} catch (Exception e) {}
					SiteCatalyst siteCatalyst = SiteCatalyst.manager();
					siteCatalyst.userDidPerformBrandSearch(searchArgs.getString("coo"), searchArgs.getString("varietal"));
					// The query is run here only to check for matching rows; the results fragment
					// receives the same arguments in searchArgs.
					Cursor cursor = OfflineDatabase.getCursorFromQuery(Brand.BrandOffline.getBrandsBySearchCriteria(searchArgs.getString("coo"), searchArgs.getString("varietal")), getActivity());
		    		// A cursor that is null or has no rows both lead to the "No Brands Found"
		    		// dialog.
		    		if (cursor != null && cursor.getCount() != 0) {
		    			LoggedInActivity lia = (LoggedInActivity)getActivity();
		    			BrandSearchFragment mBrandSearchFragment = new BrandSearchFragment();
		    			mBrandSearchFragment.setArguments(searchArgs);
		    			lia.showFragment(mBrandSearchFragment, "brandSearchFragment", "Brand Search Results", 0, true, false);
		    			
		    		} else {
		    			DialogFragment newFragment = new EvrovioOKDialogSupport("No Brands Found", "No brands found that match your search criteria.");
						newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		    		}
		    		// The cursor is closed on both branches because it is used only for the row
		    		// count.
		    		if (cursor != null) cursor.close();
				}
			}			
		});
		
		commitItemButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Rating is the only field checked. Position 0 is "[Select]", and a spinner with
				// no adapter, or with an empty list after a null cursor, reports -1.
				if (ratingSpinner.getSelectedItemPosition() <= 0){ //only required parameter is rating, and -1 is no list loaded...
					DialogFragment newFragment = new EvrovioOKDialogSupport("Error", "Please select a rating to continue.");
					newFragment.show(getActivity().getSupportFragmentManager(), "dialog");

				} else {
					Bundle searchArgs = new Bundle();
					try {
						searchArgs.putString("coo", savedResponse.cooKeyList.get(cooSpinner.getSelectedItemPosition()));
						searchArgs.putString("varietal", savedResponse.varietalKeyList.get(varietalsSpinner.getSelectedItemPosition()));
						searchArgs.putString("rating", savedResponse.ratingKeyList.get(ratingSpinner.getSelectedItemPosition()));
						searchArgs.putString("price", savedResponse.priceKeyList.get(priceSpinner.getSelectedItemPosition()));
					} catch (Exception e) {}
					SiteCatalyst siteCatalyst = SiteCatalyst.manager();
					siteCatalyst.userDidPerformBrandSearch(searchArgs.getString("coo"), searchArgs.getString("varietal"), searchArgs.getString("rating"), searchArgs.getString("price"));
					// All four keys are passed as found, so an unselected field contributes its
					// empty default key, or null if the lookup above failed.
					Cursor cursor = OfflineDatabase.getCursorFromQuery(CrossEntityQueries.CrossEntityQueriesOffline.getBrandsByItemSearchCriteria(searchArgs.getString("coo"), 
							searchArgs.getString("varietal"), searchArgs.getString("rating"), searchArgs.getString("price")), getActivity());
					if (cursor != null && cursor.getCount() != 0) {
		    			LoggedInActivity lia = (LoggedInActivity)getActivity();
		    			ItemSearchFragment mItemSearchFragment = new ItemSearchFragment();
		    			mItemSearchFragment.setArguments(searchArgs);
		    			lia.showFragment(mItemSearchFragment, "itemSearchFragment", "Item Search Results", 0, true, false);
		    			
		    		} else {
		    			DialogFragment newFragment = new EvrovioOKDialogSupport("No Items Found", "No items found that match your search criteria.");
						newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		    		}
		    		if (cursor != null) cursor.close();
				}
			}			
		});
		// Starts the first list load directly instead of waiting for a sync to finish; the tag
		// value is not examined.
		onSyncComplete("STARTFRAGMENT");
		}
		return view;		
	}
	
@Override
public void onSyncComplete(String TAG) {
	new AsyncLoadLists().execute();
}

	@Override
	public void onStart() {
		super.onStart();
		binder.bind(getActivity());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		binder.unbind();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host must be a LoggedInActivity, or the cast throws a ClassCastException.
		LoggedInActivity lia = (LoggedInActivity)getActivity();
		lia.refresh();
		isInFront = true;
		// Picks up lists that finished loading while the fragment was paused.
		if(response != null){
			processResponse();
		}
	}
	
	/**
	 * Requires the spinners from onCreateView to exist, because it assigns adapters to them
	 * directly.
	 */
	protected void processResponse(){
		
		ArrayAdapter<String> cooAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, response.cooDisplayList);
		cooAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cooSpinner.setAdapter(cooAdapter);
		// Sharing the adapter means both tabs show the same entries in the same order, so one key
		// list in savedResponse serves both spinners.
		cooBrandSpinner.setAdapter(cooAdapter); //use the same adapter...
		
		ArrayAdapter<String> varietalsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, response.varietalDisplayList);
		varietalsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		varietalsSpinner.setAdapter(varietalsAdapter);
		varietalsBrandSpinner.setAdapter(varietalsAdapter); //use the same adapter...
		
		ArrayAdapter<String> ratingAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, response.ratingDisplayList);
		ratingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ratingSpinner.setAdapter(ratingAdapter);
		
		ArrayAdapter<String> priceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, response.priceDisplayList);
		priceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		priceSpinner.setAdapter(priceAdapter);
		
		response = null; //clear it so we don't process again when resuming...

	}
	
	/**
	 * The superclass constructor receives Android's foreground thread priority; each call to
	 * onSyncComplete creates and executes a new instance.
	 */
	public class AsyncLoadLists extends AsyncTask<Object, Void, AsyncLoadListsResponse> {

		DataSyncServiceBinder dataSyncServiceBinder;
		FragmentActivity fragmentActivity;
		DataSyncListener dataSyncListener;
		
		public AsyncLoadLists(){
			super(android.os.Process.THREAD_PRIORITY_FOREGROUND);
		}
		
		@Override
		protected AsyncLoadListsResponse doInBackground(Object... params) {
			// Each list starts as an empty ArrayList, so a null cursor for one category leaves
			// only that category's lists empty.
			AsyncLoadListsResponse response = new AsyncLoadListsResponse();		
			Cursor cursor = OfflineDatabase.getCursorFromQuery(DropDownListOption.DropDownListOptionOffline.getCountries(), getActivity());
			if (cursor != null){
				response.cooKeyList = UsefulAndroidMethods.getStringValuesFromCursor(cursor, "key");
				// The default is inserted at index 0 in both the key list and the display list, so
				// positions stay aligned. For example, spinner position 2 selects the key of the
				// second cursor row.
				response.cooKeyList.add(0, ""); //add our default option
				response.cooDisplayList = UsefulAndroidMethods.getStringValuesFromCursor(cursor, "value");
				response.cooDisplayList.add(0, "[Select]"); //add our default option
				cursor.close();
			}
			
			cursor = OfflineDatabase.getCursorFromQuery(DropDownListOption.DropDownListOptionOffline.getRatingsCategories(), getActivity());
			if (cursor != null){
				response.ratingKeyList = UsefulAndroidMethods.getStringValuesFromCursor(cursor, "key");
				response.ratingKeyList.add(0, ""); //add our default option
				response.ratingDisplayList = UsefulAndroidMethods.getStringValuesFromCursor(cursor, "value");
				response.ratingDisplayList.add(0, "[Select]"); //add our default option
				cursor.close();
			}
			
			cursor = OfflineDatabase.getCursorFromQuery(DropDownListOption.DropDownListOptionOffline.getVarietals(), getActivity());
			if (cursor != null){
				response.varietalKeyList = UsefulAndroidMethods.getStringValuesFromCursor(cursor, "key");
				response.varietalKeyList.add(0, ""); //add our default option
				response.varietalDisplayList = UsefulAndroidMethods.getStringValuesFromCursor(cursor, "value");
				response.varietalDisplayList.add(0, "[Select]"); //add our default option
				cursor.close();
			}
			
			cursor = OfflineDatabase.getCursorFromQuery(DropDownListOption.DropDownListOptionOffline.getPriceCategories(), getActivity());
			if (cursor != null){
				response.priceKeyList = UsefulAndroidMethods.getStringValuesFromCursor(cursor, "key");
				response.priceKeyList.add(0, ""); //add our default option
				response.priceDisplayList = UsefulAndroidMethods.getStringValuesFromCursor(cursor, "value");
				response.priceDisplayList.add(0, "[Select]"); //add our default option
				cursor.close();
			}

			return response;	
		}

		@Override
		protected void onPostExecute(AsyncLoadListsResponse response){
			// Both fields point to the same object; processResponse clears only response, and
			// savedResponse keeps the lists.
			AdvSearchFragment.this.response = response;
			AdvSearchFragment.this.savedResponse = response;
			// When the fragment is not resumed, the lists wait in response until onResume calls
			// processResponse.
			if(isInFront != null && isInFront == true){
				processResponse();
			}
		}
	}	
	
	/**
	 * Display lists feed the spinner adapters and key lists supply query values; each pair must
	 * stay index-aligned.
	 */
	public class AsyncLoadListsResponse {
		public List<String> cooDisplayList = new ArrayList<String>();
		public List<String> ratingDisplayList = new ArrayList<String>();
		public List<String> varietalDisplayList = new ArrayList<String>();
		public List<String> priceDisplayList = new ArrayList<String>(); 
		public List<String> cooKeyList = new ArrayList<String>();
		public List<String> ratingKeyList = new ArrayList<String>();
		public List<String> varietalKeyList = new ArrayList<String>();
		public List<String> priceKeyList = new ArrayList<String>(); 
		
	}
	
}
