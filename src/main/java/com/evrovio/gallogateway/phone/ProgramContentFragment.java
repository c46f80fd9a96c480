/*
 * Shows the content items of one program, read from the offline database, and reloads them
 * whenever a data sync or media-cache change is reported. onCreate reads the program and brand
 * arguments and connects a ContentListCursorAdapter to a cursor loader built from that query. The
 * two service binders are bound in onStart and unbound in onStop, so callbacks arrive only while
 * the fragment is started. Both callbacks end in a forced reload of the same loader.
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
import com.evrovio.gallogateway.data.BrandContent;
import com.evrovio.gallogateway.phone.data.adapters.ContentListCursorAdapter;

public class ProgramContentFragment extends ListFragment implements DataSyncListener,
        MediaCacheService.MediaCacheListener
{
    public static final String TAG = "programContentFragment";
    public static final String DISPLAYTAG = "Program Content";
    String programId;
    String programName;
    String brandId;
    Loader<Cursor> loader;
    
    DataSyncServiceBinder binder;
    MediaCacheServiceBinder mcsb;
    
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        SiteCatalyst.manager().trackView("Thematic Programs Screen");
        setRetainInstance(true);
        // Both binders take this fragment as the listener that receives onSyncComplete and
        // onItemCacheStatusChange.
        binder = new DataSyncServiceBinder(this, getActivity());
        mcsb = new MediaCacheServiceBinder(this, getActivity());
        
        SimpleCursorAdapter mAdapter = new ContentListCursorAdapter(getActivity());
        setListAdapter(mAdapter);

        // The arguments must exist, or getArguments throws here. programId and brandId select the
        // rows to show.
        programId = this.getArguments().getString("programId");
        programName = this.getArguments().getString("programName");
        brandId = this.getArguments().getString("brandId");

        SimpleCursorLoaderSupport scl = new OfflineDatabaseCursorLoaderSupport(getActivity(), BrandContent.BrandContentOffline.getProgramContentByProgramId(programId,brandId));
        SimpleCursorAdapterLoaderSupport scal = new SimpleCursorAdapterLoaderSupport(mAdapter,scl);
        // initLoader with id 0 reuses an existing loader of that id, and the returned reference is
        // kept for forceLoad.
        loader = getLoaderManager().initLoader(0, null, scal);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        binder.bind(getActivity());
        mcsb.bind(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();
    
        LoggedInActivity lia = (LoggedInActivity) getActivity();
        // The cast requires the host to be a LoggedInActivity, which is asked to refresh on each
        // resume.
        lia.refresh();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        binder.unbind();
        mcsb.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg,
            Bundle savedInstanceState)
    {
        // When the activity is recreated the fragment removes itself and returns no view.
        View view = null;
        
        // If activity recreated (such as from screen rotate)
        if (savedInstanceState != null)
        {
            // close this fragment if is recreating
            getActivity().getSupportFragmentManager().beginTransaction().remove(this)
                    .commitAllowingStateLoss();
        }
        else
        {
            view = inflater.inflate(R.layout.listview_fragment, null);
        }

        return view;
    }
    
    @Override
    public void onSyncComplete(String TAG)
    {
        if (loader != null && loader.isStarted()){
            loader.forceLoad();
        }
    }

    @Override
    public void onItemCacheStatusChange()
    {
        // "MEDIACACHE" is only a label passed along; the callback ignores it.
        onSyncComplete("MEDIACACHE");
    }
}
