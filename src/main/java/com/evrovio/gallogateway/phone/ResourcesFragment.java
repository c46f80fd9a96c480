/*
 * Shows a list of resource rows read from the offline database, and reloads it when data sync or
 * the media cache reports a change. onCreate builds the adapter and starts loader 0 over the
 * all-resources query. onStart and onStop bind and unbind the two service binders, each created
 * with this fragment as its listener. A change that arrives while the fragment is in front reloads
 * the list at once. A change that arrives while it is paused is only marked pending and is applied
 * on the next onResume.
 */
package com.evrovio.gallogateway.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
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
import com.evrovio.common.data.sync.MediaCacheService;
import com.evrovio.common.data.sync.MediaCacheServiceBinder;
import com.evrovio.gallogateway.data.Resource;
import com.evrovio.gallogateway.phone.data.adapters.ContentListCursorAdapter;

public class ResourcesFragment extends ListFragment implements DataSyncListener, MediaCacheService.MediaCacheListener {
	public static final String TAG = "resourcesFragment";
	public static final String DISPLAYTAG = "Resources";
    DataSyncServiceBinder binder;
    MediaCacheServiceBinder mcsb;
    Loader<Cursor> loader;
    SimpleCursorAdapterLoaderSupport scal;
    /**
     * True only between onResume and onPause; it decides whether a change reloads now or waits.
     */
    boolean isInFront = false;
    /**
     * Set by every change notification and cleared by refreshLoader, so a change seen while paused
     * still reaches the list on the next onResume.
     */
    boolean awaitingLoaderRefresh = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SiteCatalyst.manager().trackView("Resources Screen");
		// A retained instance keeps the binders, adapter and loader when the activity is
		// re-created, so this setup runs once per fragment.
		setRetainInstance(true);
        binder = new DataSyncServiceBinder(this, getActivity());
        mcsb = new MediaCacheServiceBinder(this, getActivity());
        ContentListCursorAdapter mAdapter = new ContentListCursorAdapter(getActivity(), "resource");
        this.setListAdapter(mAdapter);
        
        SimpleCursorLoaderSupport scl = new OfflineDatabaseCursorLoaderSupport(getActivity(), Resource.ResourceOffline.getAllResources());
        scal = new SimpleCursorAdapterLoaderSupport(mAdapter, scl);
        // The returned loader is kept so that refreshLoader can force it to reload later.
        loader = getLoaderManager().initLoader(0, null, scal);
    }
	
	@Override
	public void onStart() {
		super.onStart();
        binder.bind(getActivity());
        mcsb.bind(getActivity());
	}
	
	@Override
	public void onStop() {
		super.onStop();
        binder.unbind();
        mcsb.unbind();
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
        // Applies a change that arrived while the fragment was paused.
        if (awaitingLoaderRefresh) {
        	refreshLoader();
        }
        // The host activity must be a LoggedInActivity; any other host fails this cast with a
        // ClassCastException.
        LoggedInActivity lia = (LoggedInActivity) getActivity();
        lia.refresh();
    }
	
	@Override
	public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		View view = null;
		if (savedInstanceState != null) {
            // Restored from saved state: remove this fragment instead of building its view
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else {
            view = inflater.inflate(R.layout.listview_fragment, null);
            ((TextView)view.findViewById(R.id.noRecordsFound)).setText("No Resources Found");
            ListView search_list = (ListView) view.findViewById(android.R.id.list);
            search_list.setEmptyView(view.findViewById(R.id.noRecordsFound));
        }
		return view;
	}
	
	public void onSyncComplete(String TAG) {
        // The flag is set before the check, so a paused fragment keeps the change for onResume;
        // when in front, refreshLoader clears the flag again straight away.
        awaitingLoaderRefresh = true;
		if (isInFront) {
			refreshLoader();
		}
	}
	
	private void refreshLoader() {
		// A reload is forced only on a started loader, but the pending flag is cleared in every
		// case.
		if (loader != null && loader.isStarted()) {
	        loader.forceLoad();
		}
        awaitingLoaderRefresh = false;
	}

	@Override
	public void onItemCacheStatusChange() {
        // A cache status change is routed through onSyncComplete with the tag MEDIACACHE, so it
        // follows the same reload-now-or-defer rule as a sync.
        onSyncComplete("MEDIACACHE");
	}
	
}
