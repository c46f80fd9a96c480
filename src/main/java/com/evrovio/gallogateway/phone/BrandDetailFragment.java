/*
 * Shows one brand's detail screen: three top tabs (content, awards and accolades), with the
 * content tab split again into all, retail and on-premise lists. Each of the five lists is fed by
 * its own loader running an offline database query filtered by the brand id. Data sync completions
 * and media cache changes mark those loaders stale. The loaders reload at once if the fragment is
 * resumed; otherwise the reload waits for the next onResume. The sync and media cache binders are
 * bound in onStart and unbound in onStop, so the two calls stay paired.
 */
package com.evrovio.gallogateway.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.DataSyncListener;
import com.evrovio.common.data.sync.DataSyncServiceBinder;
import com.evrovio.common.data.sync.MediaCacheService;
import com.evrovio.common.data.sync.MediaCacheServiceBinder;
import com.evrovio.common.ui.EvrovioViewSelectorButton;
import com.evrovio.gallogateway.ContentDataHolder;
import com.evrovio.gallogateway.data.Accolade;
import com.evrovio.gallogateway.data.Award;
import com.evrovio.gallogateway.data.BrandContent;
import com.evrovio.gallogateway.phone.data.adapters.AccoladesCursorAdapter;
import com.evrovio.gallogateway.phone.data.adapters.AwardsCursorAdapter;
import com.evrovio.gallogateway.phone.data.adapters.ContentListCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class BrandDetailFragment extends Fragment implements DataSyncListener, MediaCacheService.MediaCacheListener {
    public final static String TAG = "brandDetailFragment";

    /**
     * Read from the "brandId" argument in onCreateView, then pushed into ContentDataHolder and
     * used to build all five list queries.
     */
    public String brandId;
    /**
     * True between onResume and onPause; onSyncComplete uses it to choose between reloading now
     * and deferring the reload.
     */
    boolean isInFront = false;
    /**
     * Set by every sync or cache callback and cleared by refreshLoader, so a change that arrives
     * while paused is replayed in onResume.
     */
    boolean awaitingLoaderRefresh = false;
    /**
     * Holds the five list loaders in the order they are added in onCreateView; refreshLoader walks
     * all of them.
     */
    ArrayList<Loader<Cursor>> listLoaders = new ArrayList();
    /**
     * Constructed with this fragment, which implements DataSyncListener, as its first argument.
     */
    DataSyncServiceBinder binder;
    /**
     * Constructed with this fragment, which implements MediaCacheListener.
     */
    MediaCacheServiceBinder mcsb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        SiteCatalyst.manager().trackView("Brand Details Screen");

        // Created in onCreate, so onStart can bind them each time the fragment becomes visible.
        binder = new DataSyncServiceBinder(this, getActivity());
        mcsb = new MediaCacheServiceBinder(this, getActivity());
    }

    /**
     * Shared by the all, retail and on-premise lists; every call creates a fresh adapter, so no
     * two lists share an adapter or its cursor.
     */
    private Loader<Cursor> loadContentView(View view, int id, DatabaseQuery dbq) {
        SimpleCursorAdapter mAdapter = new ContentListCursorAdapter(getActivity());
        return OfflineDatabase.loadListViewWithDataSupport(getActivity(), view, id, dbq, mAdapter, getLoaderManager());
    }

    private Loader<Cursor> loadAccoladesView(View view, int id, DatabaseQuery dbq) {
        SimpleCursorAdapter mAdapter = new AccoladesCursorAdapter(getActivity());
        return OfflineDatabase.loadListViewWithDataSupport(getActivity(), view, id, dbq, mAdapter, getLoaderManager());
    }

    private Loader<Cursor> loadAwardsView(View view, int id, DatabaseQuery dbq) {
        SimpleCursorAdapter mAdapter = new AwardsCursorAdapter(getActivity());
        return OfflineDatabase.loadListViewWithDataSupport(getActivity(), view, id, dbq, mAdapter, getLoaderManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg,
                             Bundle savedInstanceState) {
        View view = null;
        // A restore with saved state removes this fragment and returns a null view; only a fresh
        // creation builds the screen and its loaders.
        if (savedInstanceState != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else {
            brandId = getArguments().getString("brandId");
            ContentDataHolder contentDataHolder = ContentDataHolder.getInstance();
            // Resets the shared holder to this brand, location All and filter Content, so it does
            // not carry over selections from an earlier screen.
            contentDataHolder.setBrand(brandId);
            contentDataHolder.setLocationButton(SiteCatalyst.SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE.All);
            contentDataHolder.setFilterButton(SiteCatalyst.SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.Content);

            view = inflater.inflate(R.layout.brand_detail_fragment, null);
            final EvrovioViewSelectorButton contentButton = (EvrovioViewSelectorButton) view.findViewById(R.id.contentButton);
            final EvrovioViewSelectorButton awardsButton = (EvrovioViewSelectorButton) view.findViewById(R.id.awardsButton);
            final EvrovioViewSelectorButton accoladesButton = (EvrovioViewSelectorButton) view.findViewById(R.id.accoladesButton);
            final View contentView = view.findViewById(R.id.ContentLayout);
            final View awardsView = view.findViewById(R.id.awardsCombo);
            final View accoladesView = view.findViewById(R.id.accoladesCombo);
            // Maps each top tab button to the panel it reveals; toggleViews gets the whole map
            // plus the pressed button.
            final HashMap<EvrovioViewSelectorButton, View> topNav = new HashMap<EvrovioViewSelectorButton, View>();
            topNav.put(contentButton, contentView);
            topNav.put(awardsButton, awardsView);
            topNav.put(accoladesButton, accoladesView);
            contentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each top tab records its content type in the shared holder before switching
                    // panels, so the holder always names the visible tab.
                    ContentDataHolder contentDataHolder = ContentDataHolder.getInstance();
                    contentDataHolder.setFilterButton(SiteCatalyst.SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.Content);
                    EvrovioViewSelectorButton.toggleViews(topNav, contentButton);
                }
            });
            awardsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentDataHolder contentDataHolder = ContentDataHolder.getInstance();
                    contentDataHolder.setFilterButton(SiteCatalyst.SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.Awards);
                    EvrovioViewSelectorButton.toggleViews(topNav, awardsButton);
                }
            });
            accoladesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentDataHolder contentDataHolder = ContentDataHolder.getInstance();
                    contentDataHolder.setFilterButton(SiteCatalyst.SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.Accolades);
                    EvrovioViewSelectorButton.toggleViews(topNav, accoladesButton);
                }
            });

            // The sub-tabs use their own map, and their handlers only switch panels: the holder's
            // location stays All whichever sub-tab is pressed.
            final EvrovioViewSelectorButton allContentButton = (EvrovioViewSelectorButton) view.findViewById(R.id.allContentButton);
            final EvrovioViewSelectorButton retailContentButton = (EvrovioViewSelectorButton) view.findViewById(R.id.retailContentButton);
            final EvrovioViewSelectorButton onPremiseContentButton = (EvrovioViewSelectorButton) view.findViewById(R.id.onPremiseContentButton);
            final View allContentView = view.findViewById(R.id.allContentCombo);
            final View retailContentView = view.findViewById(R.id.allRetailContentCombo);
            final View onPremiseContentView = view.findViewById(R.id.allOnPremiseContentCombo);
            final HashMap<EvrovioViewSelectorButton, View> contentNav = new HashMap<EvrovioViewSelectorButton, View>();
            contentNav.put(allContentButton, allContentView);
            contentNav.put(retailContentButton, retailContentView);
            contentNav.put(onPremiseContentButton, onPremiseContentView);
            allContentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EvrovioViewSelectorButton.toggleViews(contentNav, allContentButton);
                }
            });
            retailContentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EvrovioViewSelectorButton.toggleViews(contentNav, retailContentButton);
                }
            });
            onPremiseContentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EvrovioViewSelectorButton.toggleViews(contentNav, onPremiseContentButton);
                }
            });

            // Each list shows its matching "not found" view whenever its cursor has no rows.
            ListView all = (ListView) view.findViewById(R.id.allContentList);
            all.setEmptyView(view.findViewById(R.id.noContentFound));
            ListView retail = (ListView) view.findViewById(R.id.retailContentList);
            retail.setEmptyView(view.findViewById(R.id.noRetailContentFound));
            ListView onPremise = (ListView) view.findViewById(R.id.onPremiseContentList);
            onPremise.setEmptyView(view.findViewById(R.id.noOnPremiseContentFound));

            ListView accolades = (ListView) view.findViewById(R.id.accolades);
            accolades.setEmptyView(view.findViewById(R.id.noAccoladesFound));

            ListView awards = (ListView) view.findViewById(R.id.awards);
            awards.setEmptyView(view.findViewById(R.id.noAwardsFound));

            // Each helper call binds a query to the list with the given id through this fragment's
            // LoaderManager and returns the loader, which is kept for later reloads.
            listLoaders.add(loadAccoladesView(view, R.id.accolades, Accolade.AccoladeOffline.getAccoladesByBrandId(brandId)));
            listLoaders.add(loadAwardsView(view, R.id.awards, Award.AwardOffline.getAwardsByBrandId(brandId)));
            listLoaders.add(loadContentView(view, R.id.allContentList, BrandContent.BrandContentOffline.getAllNonProgramBrandContentByBrandId(brandId)));
            listLoaders.add(loadContentView(view, R.id.retailContentList, BrandContent.BrandContentOffline.getRetailNonProgramBrandContentByBrandId(brandId)));
            listLoaders.add(loadContentView(view, R.id.onPremiseContentList, BrandContent.BrandContentOffline.getOnPremiseNonProgramBrandContentByBrandId(brandId)));
        }
        return view;
    }

    @Override
    public void onSyncComplete(String TAG) {
        // The flag is set before the front check, so a callback that arrives while paused still
        // leaves a pending reload.
        awaitingLoaderRefresh = true;
        if (isInFront) refreshLoader();
    }

    private void refreshLoader() {
        // Null or not-started loaders are skipped. An exception from one forceLoad is swallowed so
        // the remaining lists still reload.
        for (Loader<Cursor> loader : listLoaders) {
            if (loader != null && loader.isStarted()) try {
                loader.forceLoad();
            } catch (Exception e) {
            }
        }
        // Cleared even when some loaders were skipped, so those skipped lists are not retried on
        // the next resume.
        awaitingLoaderRefresh = false;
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
        // Runs any reload deferred while paused, then asks the host to refresh; the cast requires
        // the host activity to be a LoggedInActivity.
        if (awaitingLoaderRefresh) refreshLoader();
        LoggedInActivity lia = (LoggedInActivity) getActivity();
        lia.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound here and unbound in onStop, so sync and cache callbacks are tied to the started
        // state.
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
    public void onItemCacheStatusChange() {
        // A media cache change is treated exactly like a sync completion; the tag string is
        // ignored by onSyncComplete.
        onSyncComplete("MEDIACACHECHANGE");
    }
}
