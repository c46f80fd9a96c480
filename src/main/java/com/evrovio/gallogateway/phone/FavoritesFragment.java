/*
 * Shows the user's favorites as a single list backed by a cross-entity offline query. The adapter
 * and loader are set up in onCreate, before any view exists, and the view only supplies the list
 * and its empty-state text. Data sync completions and media cache changes trigger a reload, which
 * runs at once if the fragment is resumed and otherwise waits for onResume. The sync and media
 * cache binders are bound in onStart and unbound in onStop.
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
import com.evrovio.gallogateway.data.CrossEntityQueries;
import com.evrovio.gallogateway.phone.data.adapters.ContentListCursorAdapter;

public class FavoritesFragment extends ListFragment implements DataSyncListener, MediaCacheService.MediaCacheListener {
    public final static String TAG = "favoriteFragment";
    public final static String DISPLAYTAG = "Favorites";

    /**
     * The favorites loader from initLoader; refreshLoader forces it to reload.
     */
    Loader<Cursor> loader;
    /**
     * Connects the list adapter to the cursor loader support and serves as the LoaderManager
     * callbacks.
     */
    SimpleCursorAdapterLoaderSupport scal;

    boolean isInFront = false;
    boolean awaitingLoaderRefresh = false;
    DataSyncServiceBinder binder;
    MediaCacheServiceBinder mcsb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracks the screen view before super.onCreate runs.
        SiteCatalyst.manager().trackView("Favorites Screen");
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        binder = new DataSyncServiceBinder(this, getActivity());
        mcsb = new MediaCacheServiceBinder(this, getActivity());

        SimpleCursorAdapter mAdapter = new ContentListCursorAdapter(getActivity());
        setListAdapter(mAdapter);
        // Query for the favorites list, wrapped so that the loader can run it against the offline
        // database.
        SimpleCursorLoaderSupport scl = new OfflineDatabaseCursorLoaderSupport(getActivity(), CrossEntityQueries.CrossEntityQueriesOffline.getFavorites());
        scal = new SimpleCursorAdapterLoaderSupport(mAdapter, scl);
        // Loader id 0 identifies this single loader within the fragment's own LoaderManager.
        loader = getLoaderManager().initLoader(0, null, scal);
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
        if (awaitingLoaderRefresh) refreshLoader();
        LoggedInActivity lia = (LoggedInActivity) getActivity();
        lia.refresh();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup vg,
                             Bundle savedInstanceState) {
        View view = null;
        // A restore with saved state removes this fragment and returns a null view.
        if (savedInstanceState != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else {
            view = inflater.inflate(R.layout.listview_fragment, null);
            // The shared layout's empty view gets favorites-specific text and is attached to the
            // list, so it shows when there are no rows.
            TextView empty = (TextView) view.findViewById(R.id.noRecordsFound);
            empty.setText("No Favorites Found");
            ListView search_list = (ListView) view.findViewById(android.R.id.list);
            search_list.setEmptyView(view.findViewById(R.id.noRecordsFound));
        }
        return view;
    }

    @Override
    public void onSyncComplete(String TAG) {
        // The pending flag is set before the front check, so a change that arrives while paused is
        // picked up in onResume.
        awaitingLoaderRefresh = true;
        if (isInFront) refreshLoader();
    }

    private void refreshLoader() {
        // The flag is cleared only after a reload actually starts, so if the loader was not
        // started the refresh stays pending for the next resume.
        if (loader != null && loader.isStarted()) {
            loader.forceLoad();
            awaitingLoaderRefresh = false;
        }
    }

    @Override
    public void onItemCacheStatusChange() {
        // A media cache change triggers the same path as a sync completion; the tag is unused
        // there.
        onSyncComplete("MEDIACACHE");
    }
}
