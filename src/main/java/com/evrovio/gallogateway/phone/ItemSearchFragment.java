/*
 * Shows brands matching item search criteria in a list backed by an offline database query. The
 * criteria come from the arguments read in onCreate, and the query is loaded when the view is
 * built. Every loader started here is kept, so that a finished data sync can force each started
 * one to reload. The sync binder is bound while the fragment is started and unbound when it stops.
 */
package com.evrovio.gallogateway.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.DataSyncListener;
import com.evrovio.common.data.sync.DataSyncServiceBinder;
import com.evrovio.gallogateway.data.CrossEntityQueries;
import com.evrovio.gallogateway.phone.data.adapters.ItemSearchCursorAdapter;
import com.evrovio.gallogateway.phone.data.helpers.OnBrandClickListener;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemSearchFragment extends Fragment implements DataSyncListener{

	public final static String TAG = "itemSearchFragment";
	public final static String DISPLAYTAG = "Item Search Results";
	String coo, varietal, price, rating;
    DataSyncServiceBinder binder;

	public ItemSearchFragment(){

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The instance is retained across configuration changes, so the criteria and binder
		// survive. getArguments() must not be null, and the bundle should carry the coo, varietal,
		// price and rating keys.
		this.setRetainInstance(true);
		coo = this.getArguments().getString("coo");
		varietal = this.getArguments().getString("varietal");
		price = this.getArguments().getString("price");
		rating = this.getArguments().getString("rating");

		binder = new DataSyncServiceBinder(this, getActivity());
	}


	@Override
	public void onResume(){

		super.onResume();
		// Restores the action bar title and highlighted nav item of the host's current entry; this
		// requires the host to be LoggedInActivity.
		LoggedInActivity lia = (LoggedInActivity) getActivity();
		lia.refresh();

	}

	ArrayList<Loader<Cursor>> listLoaders = new ArrayList<Loader<Cursor>>();


	/**
	 * A new adapter is created on each call and stored in mItemSearchAdapter, and row taps go to
	 * OnBrandClickListener. The returned loader is the one onSyncComplete later reloads.
	 */
	private Loader<Cursor> loadItemSearchView(View view, int id, DatabaseQuery dbq){

		ListView l;
		mItemSearchAdapter = new ItemSearchCursorAdapter(getActivity());

		l = (ListView) view.findViewById(id);		
		l.setOnItemClickListener(new OnBrandClickListener(l));

		return OfflineDatabase.loadListViewWithDataSupport(getActivity(), view, id, dbq, mItemSearchAdapter, getLoaderManager());		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {

		View view = null;

		if ( savedInstanceState != null ) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();			
		}	
		else {

			// Inflate the xml file for the fragment
			view = inflater.inflate(R.layout.listview_fragment, null);	

			listLoaders.add( this.loadItemSearchView(view, android.R.id.list, CrossEntityQueries.CrossEntityQueriesOffline.getBrandsByItemSearchCriteria(coo, varietal, rating, price)));
		}

		return view;		

	}

	ItemSearchCursorAdapter mItemSearchAdapter;


	@Override
	public void onSyncComplete(String TAG) {
		Loader<Cursor> loader;
		
		for (Iterator<Loader<Cursor>> iterator = listLoaders.iterator(); iterator.hasNext();) {
			
			loader = iterator.next();
			// Loaders that have not started are skipped; forceLoad reruns the query for the rest.
			if ( (loader != null) && (loader.isStarted()) ) {
				loader.forceLoad();
			}			
		}		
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

}
