/*
 * Shows a searchable list of thematic programs and opens a program's content when a row is tapped.
 * onCreateView inflates the quick-search layout, hooks filterTextWatcher to the search box and
 * calls loadThematicProgramsView. That method builds the adapter with a title conversion column
 * and filter provider, installs the click handler and returns the loader kept in listLoaders. A
 * tap reads the program id and title from the row, sends an analytics event, and asks the
 * LoggedInActivity host to show a ThematicContentFragment whose arguments carry those two values.
 * The sync binder is bound from onStart to onStop, and each sync completion reloads every started
 * loader.
 */
package com.evrovio.gallogateway.phone;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.DataSyncListener;
import com.evrovio.common.data.sync.DataSyncServiceBinder;
import com.evrovio.common.ui.QuickSearchFocusChangeListener;
import com.evrovio.gallogateway.data.ThematicProgram;
import com.evrovio.gallogateway.phone.data.adapters.SimpleTitleCursorAdapter;

import java.util.ArrayList;

public class ThematicProgramsFragment extends Fragment implements DataSyncListener
{
	public static final String TAG = "thematicProgramsFragment";
	public static final String DISPLAYTAG = "Thematic Programs";
    DataSyncServiceBinder binder;
    /**
     * One loader is added per built view; onSyncComplete forces each started one to reload.
     */
    ArrayList<Loader<Cursor>> listLoaders = new ArrayList<Loader<Cursor>>();
    EditText filterText = null;
    SimpleTitleCursorAdapter mAdapter;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
        binder = new DataSyncServiceBinder(this, getActivity());
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    LoggedInActivity lia = (LoggedInActivity) getActivity();
	    lia.refresh();
	}
    
	private Loader<Cursor> loadThematicProgramsView(View view, int id, DatabaseQuery dbq) 
	{
        // A new adapter replaces the field on each call, and the text watcher always filters the
        // one in the field.
        mAdapter = new SimpleTitleCursorAdapter(this.getActivity());
        Cursor cursor = OfflineDatabase.getCursorFromQuery(dbq, view.getContext());
        // getColumnIndexOrThrow raises IllegalArgumentException if the query has no title column,
        // so the query must select it. The cursor serves only to find that index and is closed on
        // the next line.
        if (cursor != null) mAdapter.setStringConversionColumn(cursor.getColumnIndexOrThrow("title"));
        if (cursor != null) cursor.close();
        // Typed text reaches this provider through the adapter's filter, and the provider supplies
        // the cursor for each filter string.
        mAdapter.setFilterQueryProvider(ThematicProgram.ThematicProgramOffline.getThematicProgramsFilterProvider(view.getContext()));
        ListView l = (ListView) view.findViewById(id);
        l.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // The item at a position is the adapter's cursor moved to that row, so the reads
                // below come from the tapped row. The cast requires that cursor to be an
                // SQLiteCursor.
                SQLiteCursor cursor = (SQLiteCursor) l.getItemAtPosition(position);
                String programId = cursor.getString(cursor.getColumnIndex("thematicProgramId"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                // The analytics event is sent with an empty first argument, the program title and
                // the action Tap.
                SiteCatalyst.manager().trackEventForThematicProgram("", title, "Tap");
            
                LoggedInActivity lia = (LoggedInActivity) getActivity();
                ThematicContentFragment mThematicContentFragment = new ThematicContentFragment(); 
                Bundle b = new Bundle();
                b.putString("programId", programId);
                b.putString("programName", title);
                mThematicContentFragment.setArguments(b);
                // The title is passed both in the arguments and to showFragment. The id in the
                // arguments is what ThematicContentFragment uses to choose its query.
                lia.showFragment(mThematicContentFragment, ThematicContentFragment.TAG, title, 0, true, false);
			}
        });
        // The returned loader lets a later sync force this list to reload.
        return OfflineDatabase.loadListViewWithDataSupport(this.getActivity(), view, id, dbq, mAdapter, getLoaderManager());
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
	        ((TextView)view.findViewById(R.id.noRecordsFound)).setText("No Thematic Programs Found");
	        ListView search_list = (ListView) view.findViewById(R.id.search_list);
            search_list.setEmptyView(view.findViewById(R.id.noRecordsFound));
	        // The list starts from the query for an empty program name.
	        this.listLoaders.add(loadThematicProgramsView(view, R.id.search_list, ThematicProgram.ThematicProgramOffline.getThematicProgramsByName("")));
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
			// Each text change filters with the full current text of the search box.
			mAdapter.getFilter().filter(s);
		}

	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // filterText stays null when no view was ever built, for example for an instance restored
        // from saved state.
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
