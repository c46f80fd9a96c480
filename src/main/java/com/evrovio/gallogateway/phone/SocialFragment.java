/*
 * Lists brands that have social media entries, read from the offline database, and reloads them
 * after data sync. onCreate sets a SocialCursorAdapter as the list adapter and starts loader 0
 * over the brands-with-social-media query. onStart and onStop bind and unbind the sync binder,
 * which is created with this fragment as its listener. Unlike the resources list, each sync
 * completion forces a reload straight away, whether or not the fragment is in front, as long as
 * the loader is started.
 */
package com.evrovio.gallogateway.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.common.data.OfflineDatabaseCursorLoaderSupport;
import com.evrovio.common.data.SimpleCursorAdapterLoaderSupport;
import com.evrovio.common.data.SimpleCursorLoaderSupport;
import com.evrovio.common.data.sync.DataSyncListener;
import com.evrovio.common.data.sync.DataSyncServiceBinder;
import com.evrovio.gallogateway.data.Brand;
import com.evrovio.gallogateway.phone.data.adapters.SocialCursorAdapter;

public class SocialFragment extends ListFragment implements DataSyncListener {
	public static final String TAG = "socialFragment";
	public static final String DISPLAYTAG = "Social";
    DataSyncServiceBinder binder;
    Loader<Cursor> loader;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        SiteCatalyst.manager().trackView("Social Screen");
        Log.i("info", "The social fragment is being created");
        // A retained instance keeps the adapter, binder and loader across activity re-creation.
        setRetainInstance(true);

        SimpleCursorAdapter mAdapter = new SocialCursorAdapter(getActivity());
        this.setListAdapter(mAdapter);
        binder = new DataSyncServiceBinder(this, getActivity());
        
        SimpleCursorLoaderSupport scl = new OfflineDatabaseCursorLoaderSupport(getActivity(), Brand.BrandOffline.getBrandsWithSocialMedia());
        SimpleCursorAdapterLoaderSupport scal = new SimpleCursorAdapterLoaderSupport(mAdapter, scl);
        // The loader is kept so that onSyncComplete can force it to reload.
        loader = getLoaderManager().initLoader(0, null, scal);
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
    public void onResume() {
        super.onResume();
        // This cast requires the host to be a LoggedInActivity.
        LoggedInActivity lia = (LoggedInActivity) getActivity();
        lia.refresh();
    }
	
	@Override
	public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		// The view stays null for an instance restored from saved state, so that instance shows
		// nothing before it is removed.
		View view = null;
		if (savedInstanceState != null) {
            // Restored from saved state: remove this fragment instead of building its view
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else {
            view = inflater.inflate(R.layout.listview_fragment, null);
            TextView noRecordsFound = (TextView)view.findViewById(R.id.noRecordsFound);
            noRecordsFound.setText("No Brands Found");
            ListView search_list = (ListView) view.findViewById(android.R.id.list);
            // The label set above is shown in place of the list whenever the adapter has no rows.
            search_list.setEmptyView(noRecordsFound);
        }
		return view;
	}
	
	public void onSyncComplete(String TAG) {
		// The tag argument is ignored: every sync completion reloads, skipping only a loader that
		// is missing or not started.
		if (loader != null && loader.isStarted()) {
            loader.forceLoad();
		}
	}
}
