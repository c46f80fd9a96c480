/*
 * Shows the wine brand list two ways, alphabetically and grouped under business-unit sticky
 * headers, with one search box that filters both lists. onCreateView builds each list from an
 * offline database query with an empty name filter and keeps the loader it returns in listLoaders.
 * When the sync service reports a finished sync, every started loader in that list is forced to
 * reload. The sync binder is created in onCreate, bound in onStart and unbound in onStop. Each
 * selector button records the chosen view in the shared ScreenDataHolder singleton.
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

import com.emilsjolander.components.StickyListHeaders.StickyListHeadersListView;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.DataSyncListener;
import com.evrovio.common.data.sync.DataSyncServiceBinder;
import com.evrovio.common.ui.QuickSearchFocusChangeListener;
import com.evrovio.common.ui.EvrovioViewSelectorButton;
import com.evrovio.gallogateway.ScreenDataHolder;
import com.evrovio.gallogateway.data.Brand;
import com.evrovio.gallogateway.phone.data.adapters.BrandBUStickyHeaderAdapter;
import com.evrovio.gallogateway.phone.data.adapters.SimpleTitleCursorAdapter;
import com.evrovio.gallogateway.phone.data.helpers.OnBrandClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class WinesFragment extends Fragment implements DataSyncListener
{
	public static final String TAG = "winesFragment";

	public static final String DISPLAYTAG = "Wines";

	// sync service binder
	DataSyncServiceBinder binder;

	// filter edit text.
	EditText filterText;

	/**
	 * Holds the loaders from onCreateView, alphabetical first and business unit second;
	 * onSyncComplete walks this list to force reloads.
	 */
	ArrayList<Loader<Cursor>> listLoaders = new ArrayList<Loader<Cursor>>();

	// Adapter for the business unit view list.
	BrandBUStickyHeaderAdapter mBrandBUAdapter;

	/**
	 * Adapter for the alphabetical list; the search box filters it together with mBrandBUAdapter.
	 */
	SimpleTitleCursorAdapter mBrandAlphaAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retain this fragment across configuration changes.
		setRetainInstance(true);

		// bind to the data sync service.
		binder = new DataSyncServiceBinder(this, this.getActivity());
	}

	public void onResume() {
		super.onResume();
		
		// The cast assumes the hosting activity is a LoggedInActivity and throws
		// ClassCastException if it is not.
		LoggedInActivity lia = (LoggedInActivity)getActivity();

        lia.refresh();
	}

	/**
	 * A one-off cursor from the same query is read only to find the brandName column index, which
	 * the adapter uses to turn a row into text, and is closed at once. The rows the list shows
	 * come through the loader returned by loadListViewWithDataSupport. If no cursor comes back,
	 * the conversion column is left unset.
	 */
	private Loader<Cursor> loadBUWinesView(View view, int viewId,
			DatabaseQuery dbq) {
		mBrandBUAdapter = new BrandBUStickyHeaderAdapter(getActivity());

		Cursor cursor = OfflineDatabase.getCursorFromQuery(dbq, view
				.getContext());
		if (cursor != null) {
			// set column
			mBrandBUAdapter.setStringConversionColumn(cursor
					.getColumnIndexOrThrow("brandName"));
			cursor.close();
		}

		// Typed text is passed to the business-unit filter provider, which gives the adapter a new
		// cursor for that text.
		mBrandBUAdapter
				.setFilterQueryProvider(Brand.BrandOffline
						.getWineBUFilterProvider(view.getContext()));

		// The view at viewId must be a StickyListHeadersListView or the cast fails; a tapped row
		// is handled by OnBrandClickListener.
		final StickyListHeadersListView l = (StickyListHeadersListView) view.findViewById(viewId);
		l.setOnItemClickListener(new OnBrandClickListener(l));

		return OfflineDatabase.loadListViewWithDataSupport(
				getActivity(), view, viewId, dbq, mBrandBUAdapter,
				getLoaderManager());
	}

	/**
	 * Same steps as loadBUWinesView, but with a SimpleTitleCursorAdapter, the alphabetical filter
	 * provider and a plain ListView.
	 */
	private Loader<Cursor> loadAlphaWinesView(View view, int viewId,
			DatabaseQuery dbq) {
		mBrandAlphaAdapter = new SimpleTitleCursorAdapter(getActivity());

		Cursor cursor = OfflineDatabase.getCursorFromQuery(dbq, view
				.getContext());
		if (cursor != null) {
			// set column
			mBrandAlphaAdapter.setStringConversionColumn(cursor
					.getColumnIndexOrThrow("brandName"));
			cursor.close();
		}

		mBrandAlphaAdapter
				.setFilterQueryProvider(Brand.BrandOffline
						.getWineAlphaFilterProvider(view.getContext()));

		final ListView l = (ListView) view.findViewById(viewId);
		l.setOnItemClickListener(new OnBrandClickListener(l));

		return OfflineDatabase.loadListViewWithDataSupport(
				getActivity(), view, viewId, dbq, mBrandAlphaAdapter,
				getLoaderManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg,
			Bundle savedInstanceState) {
		View view = null;

		// With saved state the fragment removes itself and returns a null view, so neither list is
		// built; commitAllowingStateLoss lets the removal go ahead even after the activity has
		// saved its state.
		if (savedInstanceState != null) {
			// Restored from saved state, so remove this fragment.
			getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.remove(WinesFragment.this)
					.commitAllowingStateLoss();
		} else {
			view = inflater.inflate(R.layout.wines_fragment, null);

			// TODO: Localize
			final EvrovioViewSelectorButton alphaButton = (EvrovioViewSelectorButton) view
					.findViewById(R.id.alphaButton);
			final EvrovioViewSelectorButton brandBUButton = (EvrovioViewSelectorButton) view
					.findViewById(R.id.brandBUButton);

			final View brandAlphaView = view
					.findViewById(R.id.alphaWinesCombo);
			final View brandBUView = view
					.findViewById(R.id.buWinesCombo);

			final ListView brandAlphaList = (ListView) view
					.findViewById(R.id.brandAlphaList);
			brandAlphaList.setEmptyView(view.findViewById(R.id.noAlphaWinesFound));

			final ListView brandBUList = (ListView) view
					.findViewById(R.id.brandBUList);			
			brandBUList.setEmptyView(view.findViewById(R.id.noBUWinesFound));

			// Maps each selector button to the panel it belongs to; toggleViews is given the whole
			// map and the pressed button.
			final HashMap<EvrovioViewSelectorButton, View> topNav = new HashMap<EvrovioViewSelectorButton, View>();
			topNav.put(alphaButton, brandAlphaView);
			topNav.put(brandBUButton, brandBUView);
			
            alphaButton.setOnClickListener(new View.OnClickListener()
            {
            	
                @Override
                public void onClick(View v)
                {
                    EvrovioViewSelectorButton.toggleViews(topNav, alphaButton);
                	// Stores the string Alpha in the shared singleton; the other button stores
                	// Business Unit.
                	ScreenDataHolder.getInstance().setButtonSelection("Alpha");
                }
            });	
			
			brandBUButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	EvrovioViewSelectorButton.toggleViews(topNav, brandBUButton);
                	ScreenDataHolder.getInstance().setButtonSelection("Business Unit");
                }
            });	



			// init filter field.
			filterText = (EditText) view.findViewById(R.id.search_box);
			filterText.addTextChangedListener(filterTextWatcher);
            filterText.setOnFocusChangeListener(new QuickSearchFocusChangeListener(getActivity()));

			// initial load wines data
			// get wine list resources.
			listLoaders
					.add(loadAlphaWinesView(view, R.id.brandAlphaList, Brand.BrandOffline.getWinesByAlphaByName("")));

			// An empty name gives the unfiltered business-unit query; its loader joins listLoaders
			// so that a finished sync reloads this list as well.
			listLoaders.add(loadBUWinesView(view, R.id.brandBUList, Brand.BrandOffline.getWinesByBUByName("")));


		}
		return view;
	}

	/**
	 * Only onTextChanged does anything: it filters both adapters with the same text, so the two
	 * lists always show the same search.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mBrandBUAdapter.getFilter().filter(s);
			mBrandAlphaAdapter.getFilter().filter(s);
		}

	};

	/**
	 * Detaches the watcher from the edit text; filterText is still null when onCreateView took the
	 * saved-state path, hence the check.
	 */
	public void onDestroy() {
		super.onDestroy();

		// clear filter listeners
		if (filterText != null) {
			filterText.removeTextChangedListener(filterTextWatcher);
		}
	}

	/**
	 * DataSyncListener interface
	 */
	@Override
	public void onSyncComplete(String TAG) {
		// The TAG argument is not consulted, so any finished sync reloads both lists; null loaders
		// and loaders that are not started are skipped.
		for (Loader<Cursor> loader : listLoaders) {
			if (loader != null && loader.isStarted()) {
				loader.forceLoad();
			}
		}
	}

    @Override
    public void onStart()
    {
            super.onStart();
            // Paired with unbind in onStop, so the binder is bound only while the fragment is
            // started.
            binder.bind(this.getActivity());
    }

    @Override
    public void onStop()
    {
       super.onStop();
       binder.unbind();
    }

}
