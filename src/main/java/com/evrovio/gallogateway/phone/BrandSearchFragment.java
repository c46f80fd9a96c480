/*
 * Lists brands that match the "coo" and "varietal" arguments, using one loader over an offline
 * brand query. A tap on a row is passed to an OnBrandClickListener. When a data sync completes,
 * every started loader reloads at once, whether or not the fragment is resumed. The sync binder is
 * bound in onStart and unbound in onStop.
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
import com.evrovio.gallogateway.data.Brand;
import com.evrovio.gallogateway.phone.data.adapters.SimpleTitleCursorAdapter;
import com.evrovio.gallogateway.phone.data.helpers.OnBrandClickListener;

import java.util.ArrayList;

public class BrandSearchFragment extends Fragment implements DataSyncListener {

    public final static String TAG = "brandSearchFragment";
    public final static String DISPLAYTAG = "Brand Search Results";
    /**
     * Holds the single loader created in onCreateView; onSyncComplete walks it.
     */
    ArrayList<Loader<Cursor>> listLoaders = new ArrayList();
    String varietal;
    String coo;
    DataSyncServiceBinder binder;
    /**
     * Replaced each time loadBrandSearchView runs.
     */
    SimpleTitleCursorAdapter mBrandSearchAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // The arguments must be set before the fragment is created; a null bundle would throw
        // here.
        Bundle fromActivity = getArguments();
        coo = fromActivity.getString("coo");
        varietal = fromActivity.getString("varietal");

        binder = new DataSyncServiceBinder(this, getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        LoggedInActivity lia = (LoggedInActivity) getActivity();
        lia.refresh();
    }

    /**
     * Creates the adapter and the row click handler first, so the list is fully wired before the
     * loader delivers its first cursor.
     */
    private Loader<Cursor> loadBrandSearchView(View view, int id, DatabaseQuery dbq) {
        mBrandSearchAdapter = new SimpleTitleCursorAdapter(getActivity());
        ListView listview = (ListView) view.findViewById(id);
        listview.setOnItemClickListener(new OnBrandClickListener(listview));
        return OfflineDatabase.loadListViewWithDataSupport(getActivity(), view, id, dbq, mBrandSearchAdapter, getLoaderManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg,
                             Bundle savedInstanceState) {
        View view = null;
        // A restore with saved state removes this fragment and returns a null view, so no loader
        // is created.
        if (savedInstanceState != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else {
            view = inflater.inflate(R.layout.listview_fragment, null);
            // android.R.id.list is the list inside listview_fragment; the query uses the coo and
            // varietal values read in onCreate.
            listLoaders.add(loadBrandSearchView(view, android.R.id.list, Brand.BrandOffline.getBrandsBySearchCriteria(coo, varietal)));
        }
        return view;
    }

    @Override
    public void onSyncComplete(String TAG) {
        // Unlike the favorites and brand detail screens, there is no deferral here: started
        // loaders reload even while paused.
        for (Loader<Cursor> loader : listLoaders) {
            if (loader != null && loader.isStarted()) {
                loader.forceLoad();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unbind in onStop.
        binder.bind(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        binder.unbind();
    }

}
