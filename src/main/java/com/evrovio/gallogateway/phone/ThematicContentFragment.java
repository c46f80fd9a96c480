/*
 * Lists the thematic content items of a single program, read from the offline database. The
 * program id and name come from the fragment arguments; the id selects the query behind loader 0.
 * Data sync and media cache binders are bound in onStart and unbound in onStop. Sync completion
 * forces a started loader to reload, while media cache changes leave the list as it is.
 */
package com.evrovio.gallogateway.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.common.data.OfflineDatabaseCursorLoaderSupport;
import com.evrovio.common.data.SimpleCursorAdapterLoaderSupport;
import com.evrovio.common.data.SimpleCursorLoaderSupport;
import com.evrovio.common.data.sync.DataSyncListener;
import com.evrovio.common.data.sync.DataSyncServiceBinder;
import com.evrovio.common.data.sync.MediaCacheService;
import com.evrovio.common.data.sync.MediaCacheServiceBinder;
import com.evrovio.gallogateway.data.ThematicContent;
import com.evrovio.gallogateway.phone.data.adapters.ContentListCursorAdapter;

public class ThematicContentFragment extends ListFragment implements DataSyncListener, MediaCacheService.MediaCacheListener {
	public static final String TAG = "thematicContentFragment";
    DataSyncServiceBinder binder;
    MediaCacheServiceBinder mcsb;
    Loader<Cursor> loader;
    String programId;
    String programName;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SiteCatalyst.manager().trackView("Thematic Content Screen");
		// A retained instance keeps its loader and program across activity re-creation, so these
		// arguments are read once.
		setRetainInstance(true);
        binder = new DataSyncServiceBinder(this, getActivity());
        mcsb = new MediaCacheServiceBinder(this, getActivity());
        
        SimpleCursorAdapter mAdapter = new ContentListCursorAdapter(this.getActivity());
        this.setListAdapter(mAdapter);

        // getArguments is null unless the creator called setArguments. ThematicProgramsFragment
        // does so, supplying programId and programName.
        Bundle bundle = this.getArguments();
        programId = bundle.getString("programId");
        programName = bundle.getString("programName");
        // The query is fixed to this program when the fragment is created; showing a different
        // program takes a new fragment.
        SimpleCursorLoaderSupport scl = new OfflineDatabaseCursorLoaderSupport(this.getActivity(), ThematicContent.ThematicContentOffline.getThematicContentByProgramId(programId));
        SimpleCursorAdapterLoaderSupport scal = new SimpleCursorAdapterLoaderSupport(mAdapter, scl);
        // Loader id 0 is per fragment, so it does not clash with id 0 used by the other list
        // fragments.
        loader = this.getLoaderManager().initLoader(0, null, scal);		
    }
	
	@Override
	public void onStart() {
		super.onStart();
        binder.bind(this.getActivity());
        mcsb.bind(this.getActivity());
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // The host activity must be a LoggedInActivity for this cast to succeed.
        LoggedInActivity lia = (LoggedInActivity) getActivity();
        lia.refresh();
    }
	
	@Override
	public void onStop() {
		super.onStop();
        binder.unbind();
        mcsb.unbind();
	}


	@Override
	public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		// The view stays null for an instance restored from saved state, which is then removed.
		View view = null;
		if (savedInstanceState != null) {
            // Restored from saved state: remove this fragment instead of building its view
            this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else {
            view = inflater.inflate(R.layout.listview_fragment, null);
        }
		return view;
	}

	public void onSyncComplete(String TAG) {
		// The tag is ignored; only a loader that exists and is started is forced to reload.
		if (loader != null && loader.isStarted()) {
            loader.forceLoad();
		}
	}

	@Override
	public void onItemCacheStatusChange() {
		// Media cache changes do not reload this list
	}
	
}
