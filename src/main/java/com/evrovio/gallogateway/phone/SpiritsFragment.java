/*
 * Shows a list of spirit brands from the offline database that the user can narrow by typing in a
 * search box. onCreateView inflates the quick-search layout, attaches filterTextWatcher to the box
 * and calls loadSpiritsView. loadSpiritsView builds a new adapter with its conversion column,
 * filter provider and brand click listener, then hands it to
 * OfflineDatabase.loadListViewWithDataSupport. The loader it returns is stored in listLoaders, and
 * each sync completion forces every started loader there to reload. The watcher works on
 * mSpiritsAdapter, so it filters whichever adapter loadSpiritsView built last.
 */
package com.evrovio.gallogateway.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.DataSyncListener;
import com.evrovio.common.data.sync.DataSyncServiceBinder;
import com.evrovio.common.ui.QuickSearchFocusChangeListener;
import com.evrovio.gallogateway.data.Brand;
import com.evrovio.gallogateway.phone.data.adapters.SimpleTitleCursorAdapter;
import com.evrovio.gallogateway.phone.data.helpers.OnBrandClickListener;

import java.util.ArrayList;

public class SpiritsFragment extends Fragment implements DataSyncListener 
{
	public static final String TAG = "spiritsFragment";
	public static final String DISPLAYTAG = "Spirits";
    DataSyncServiceBinder binder;
    /**
     * onCreateView adds one loader here each time it builds a view, and onSyncComplete walks the
     * whole list.
     */
    ArrayList<Loader<Cursor>> listLoaders = new ArrayList<Loader<Cursor>>();
    SimpleTitleCursorAdapter mSpiritsAdapter;
    EditText filterText;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps the binder and listLoaders across activity re-creation.
		setRetainInstance(true);
		binder = new DataSyncServiceBinder(this, getActivity());
	}

    @Override
    public void onResume() {
        super.onResume();
        LoggedInActivity lia = (LoggedInActivity) getActivity();
        lia.refresh();
    }

	private Loader<Cursor> loadSpiritsView(View view, int id, DatabaseQuery dbq) 
	{
        mSpiritsAdapter = new SimpleTitleCursorAdapter(this.getActivity());
        // A separate cursor over the same query is opened only to find the brandName column, which
        // becomes the row's string conversion column. It is closed at once; if the query yields no
        // cursor, no conversion column is set.
        Cursor cursor = OfflineDatabase.getCursorFromQuery(dbq, view.getContext());
        if (cursor != null) mSpiritsAdapter.setStringConversionColumn(cursor.getColumnIndex("brandName"));
        if (cursor != null) cursor.close();
        // Text passed to the adapter's filter is handed to this provider, which supplies the
        // cursor for that text instead of the starting query.
        mSpiritsAdapter.setFilterQueryProvider(Brand.BrandOffline.getSpiritsFilterProvider(view.getContext()));
        ListView l = (ListView) view.findViewById(id);
        // The click listener is given the ListView itself so it can look up the tapped row.
        l.setOnItemClickListener(new OnBrandClickListener(l));
        return OfflineDatabase.loadListViewWithDataSupport(this.getActivity(), view, id, dbq, mSpiritsAdapter, getLoaderManager());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
		if (savedInstanceState != null) {
            // Restored from saved state: remove this fragment instead of building its view
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else {
		    view = inflater.inflate(R.layout.quicksearch_list_fragment, null);
	        filterText = (EditText) view.findViewById(R.id.search_box);
	        filterText.addTextChangedListener(filterTextWatcher);
	        filterText.setOnFocusChangeListener(new QuickSearchFocusChangeListener(this.getActivity()));
	        ((TextView)view.findViewById(R.id.noRecordsFound)).setText("No Spirits Found");
	        ListView search_list = (ListView) view.findViewById(R.id.search_list);
            search_list.setEmptyView(view.findViewById(R.id.noRecordsFound));
	        // The list starts from the query for an empty name.
	        listLoaders.add(loadSpiritsView(view, R.id.search_list, Brand.BrandOffline.getSpiritsByName("")));
        }
		return view;
	}
	

	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each text change starts a filter pass on the current adapter, using the full text of
			// the box.
			mSpiritsAdapter.getFilter().filter(s);
		}
		
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // filterText is null when no view was built, as for an instance restored from saved state.
        if (filterText != null) {
            filterText.removeTextChangedListener(filterTextWatcher);
        }
	}

    public void onSyncComplete(String TAG) {
		// The tag is ignored; loaders that are null or not started are skipped.
		for (Loader<Cursor> loader : listLoaders) {
			if (loader != null && loader.isStarted()) {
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
