/*
 * Builds a vertically scrolling list of content rows for one category group by sending requests
 * through ODServiceManager and filling rows as EventBus replies arrive on the main thread.
 * loadAssets, run from onResume, sets up the promoted, newly added and recently played rows under
 * the fixed ids -400, -200 and -300. It then asks for promoted categories, recommendations, newly
 * added assets and the group's categories, and each category reply in turn asks for that
 * category's assets and for details of each series found. Recently played rows come from play
 * records in the local database, read two seconds after resume. Outstanding requests are counted
 * in fields or listed in mCategoryReqList, replies and failures lower those counts, and the
 * progress bar is hidden once all are settled or a 30 second timeout clears most of them.
 */
package com.telvovia.ondemand;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.InAppItem;
import com.telvovia.api.data.Recommendations;
import com.telvovia.api.data.Series;
import com.telvovia.api.event.AssetDetailsFailure;
import com.telvovia.api.event.AssetDetailsRetrieved;
import com.telvovia.api.event.AssetSeriesRetrieved;
import com.telvovia.api.event.CategoriesForGroupResponse;
import com.telvovia.api.event.CategoryAssetsUpdate;
import com.telvovia.api.event.NewlyAddedUpdate;
import com.telvovia.api.event.PromotedCategoriesRetrieved;
import com.telvovia.api.event.server.RecommendationsForCategoryFailure;
import com.telvovia.api.event.server.RecommendationsForCategoryResult;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.ondemand.adapter.CategoryRecyclerViewAdapter;
import com.telvovia.ondemand.data.AssetPlayRecord;
import com.telvovia.ondemand.data.DatabaseHelper;
import com.telvovia.ondemand.parentalcontrols.ParentalControlsUtils;
import com.telvovia.ondemand.ui.CategoryRow;
import com.telvovia.util.RatingsUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrowseCategoryFragment extends Fragment {

    private EventBus mBus = EventBus.getDefault();

    /**
     * Argument key read in onCreate; when the argument is absent or empty the group falls back to
     * "on_demand".
     */
    private static final String ARG_CATEGORY_GROUP = "CATEGORY_GROUP";
    /**
     * Category group sent with every request; each handler compares the group carried by a reply
     * with this value, so replies meant for another tab are dropped.
     */
    private String categoryGroup;

    /**
     * Category id to adapter row key, filled by updateCategories with consecutive keys from 1000
     * upward.
     */
    private Map<Integer, Integer> mCategoryIdToKeyMap;
    /**
     * Row id to CategoryRow for every row this fragment fills: the fixed ids -400, -300 and -200,
     * recommendation keys 100 + i, and the server category ids.
     */
    private Map<Integer, CategoryRow> mCategoryIdToRowMap;
    /**
     * Series id to the row ids whose assets belong to that series, so a series details reply can
     * be added to each of those rows; doSeriesCheck fills it.
     */
    private Map<Integer, List<Integer>> mSeriesIdToCategoryIdMap;
    /**
     * Series id to the first asset seen for that series in any row; its price, in-app item and
     * purchase duration are copied onto recently played assets, whose details replies lack them.
     */
    private Map<Integer, Asset> mSeriesIdToPriceMap;
    /**
     * Recommendation names and assets last shown, keyed 100 + i; the next result uses these keys
     * to remove the old rows before adding new ones.
     */
    private SparseArray<String> mRecommendationsNameArray;
    private SparseArray<List<Asset>> mRecommendationsAssetsArray;
    /**
     * Pending request counters; each is raised when a request is sent and lowered by its reply or
     * failure, and updateProgressBarVisibility waits for all of them to reach zero.
     */
    private int mPromotedReqCount;
    private int mRecommendationsReqCount;
    private int mRecentlyAddedReqCount;
    /**
     * Category ids still waiting for their asset reply; an id is removed when its
     * CategoryAssetsUpdate arrives.
     */
    private List<Integer> mCategoryReqList;
    private DatabaseHelper mDbHelper;
    /**
     * Play records from the last database query; their string form is compared with a fresh query
     * to skip reloading when nothing changed.
     */
    private List<AssetPlayRecord> mRecentlyPlayed;
    private int mRecentlyPlayedReqCount;

    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mSearchResult;

    private Handler mTimeoutHandler;
    private Handler mRecentlyPlayedHandler;

    private OnAssetSelectedListener mAssetSelectedListener;
    private OnNavMenuChangedListener mNavMenuChangedListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BrowseCategoryFragment() {
    }

    /**
     * @return A new instance of fragment BrowseCategoryFragment.
     */
    public static BrowseCategoryFragment newInstance() {
        // No arguments are set here, so onCreate uses the "on_demand" group.
        return new BrowseCategoryFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            categoryGroup = getArguments().getString(ARG_CATEGORY_GROUP);
        }

        // Null or empty group becomes "on_demand", so the group comparisons in the handlers never
        // see null.
        if (categoryGroup == null || categoryGroup.isEmpty()) {
            categoryGroup = "on_demand";
        }

        Log.d("BrowseCategoryFragment", "onCreate: categoryGroup: " + categoryGroup);

        mCategoryIdToKeyMap = new HashMap<>();
        mCategoryIdToRowMap = new HashMap<>();
        mSeriesIdToCategoryIdMap = new HashMap<>();
        mSeriesIdToPriceMap = new HashMap<>();
        mRecommendationsNameArray = new SparseArray<>();
        mRecommendationsAssetsArray = new SparseArray<>();
        mCategoryReqList = new ArrayList<>();
        // Paired with OpenHelperManager.releaseHelper in onDestroy.
        mDbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        mRecentlyPlayed = new ArrayList<>();

        // bus is unregistered again in onPause
        mBus.register(this);

        mTimeoutHandler = new Handler();
        // After 30 seconds mTimeoutRunnable clears most pending counts so the progress bar does
        // not stay up while replies are still missing.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, 30000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root must be a RecyclerView, because onViewCreated casts getView() to one.
        View view = inflater.inflate(R.layout.fragment_category_list, container, false);
        // The progress bar and empty message are looked up in the activity layout, not in this
        // fragment's view, so the host layout must contain both ids.
        mProgressBar = getActivity().findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mSearchResult = getActivity().findViewById(R.id.search_empty);
        mSearchResult.setText(R.string.no_items);
        mSearchResult.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getView().getContext();
        // Set the adapter
        mRecyclerView = (RecyclerView) getView();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets mAssetSelectedListener, which onAttach has already set, since onAttach
        // runs before view creation.
        mRecyclerView.setAdapter(new CategoryRecyclerViewAdapter(mAssetSelectedListener));
        // A new adapter starts with no rows, so the maps, counters and stored recently played
        // records that describe rows and pending requests start over too.
        mRecentlyPlayed.clear();
        mCategoryIdToKeyMap.clear();
        mCategoryIdToRowMap.clear();
        mSeriesIdToCategoryIdMap.clear();
        mCategoryReqList.clear();
        mSeriesIdToPriceMap.clear();
        mRecommendationsReqCount = 0;
        mRecentlyAddedReqCount = 0;
        mPromotedReqCount = 0;
        mRecentlyPlayedReqCount = 0;
    }

    /**
     * Starts a loading round: clears pending counts, sets up the fixed rows, sends the requests
     * and finishes with the category request. The bus is registered first so that no reply is
     * missed.
     */
    void loadAssets() {
        if (!mBus.isRegistered(this)) {
            mBus.register(this);
        }

        // When newly added is turned off, no -200 row is created and mRecentlyAddedReqCount stays
        // 0, so the progress check does not wait for it.
        boolean newlyAddedEnabled = ODServiceManager.instance().newlyAddedAssetsEnabled();

        // Counts from an earlier round are cleared, so the handlers that only act while their
        // counter is above zero ignore replies that arrive late from that round.
        mCategoryReqList.clear();
        mSeriesIdToPriceMap.clear();
        mRecommendationsReqCount = 0;
        mRecentlyAddedReqCount = 0;
        mPromotedReqCount = 0;
        mRecentlyPlayedReqCount = 0;

        // set up promoted
        CategoryRow promotedRow = mCategoryIdToRowMap.get(-400);
        // Fixed rows are created once and kept in mCategoryIdToRowMap, so later rounds reuse and
        // refill the same row objects.
        if (promotedRow == null) {
            Category category = new Category();
            category.setName(getString(R.string.promoted_title));
            category.setId(-400);

            promotedRow = new CategoryRow(category, mAssetSelectedListener, false);
            mCategoryIdToRowMap.put(-400, promotedRow);
        }
        // Raised on every round, whether or not the row already existed, because a promoted
        // request is sent each time.
        mPromotedReqCount++;
        ODServiceManager.instance().requestPromotedCategories(getActivity(), categoryGroup);

        // set up recommendations
        mRecommendationsReqCount++;
        // There is no row setup here; handleRecommendationsForCategoryResult creates
        // recommendation rows from the reply.
        ODServiceManager.instance().requestRecommendationsForCategory(getActivity(), categoryGroup);

        // set up 'newly added'
        if(newlyAddedEnabled) {
            CategoryRow newAssetsRow = mCategoryIdToRowMap.get(-200);
            if (newAssetsRow == null) {
                Category category = new Category();
                category.setName(getString(R.string.recently_added_title));
                category.setId(-200);

                newAssetsRow = new CategoryRow(category, mAssetSelectedListener, false);
                mCategoryIdToRowMap.put(-200, newAssetsRow);
            }
            mRecentlyAddedReqCount++;
            ODServiceManager.instance().requestNewlyAdded(getActivity(), categoryGroup);
        }

        // set up 'recently played'
        CategoryRow recentRow = mCategoryIdToRowMap.get(-300);
        if (recentRow == null) {
            Category category = new Category();
            category.setName(getString(R.string.recently_played_title));
            category.setId(-300);

            recentRow = new CategoryRow(category, mAssetSelectedListener, false);
            mCategoryIdToRowMap.put(-300, recentRow);
        }

        loadCategories();
    }

    /**
     * Clears the promoted, newly added and recommendation counts and the category list, then
     * rechecks the progress bar. mRecentlyPlayedReqCount is left as it is, so recently played
     * replies still pending keep the bar visible.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mPromotedReqCount = 0;
            mRecentlyAddedReqCount = 0;
            mRecommendationsReqCount = 0;
            mCategoryReqList.clear();
            updateProgressBarVisibility();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both listener interfaces, or attaching throws a
        // RuntimeException.
        if (context instanceof OnAssetSelectedListener) {
            mAssetSelectedListener = (OnAssetSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAssetSelectedListener");
        }

        if (context instanceof OnNavMenuChangedListener) {
            mNavMenuChangedListener = (OnNavMenuChangedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNavMenuChangedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listeners are cleared so the handlers that check mAssetSelectedListener or
        // mNavMenuChangedListener stop acting after detach.
        mAssetSelectedListener = null;
        mNavMenuChangedListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("BrowseCategoryFragment", "onStart: REGISTERING BUS");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mBus.isRegistered(this)) {
            mBus.register(this);
        }
        // Every resume starts a new loading round, so rows are refreshed each time the fragment
        // comes back.
        loadAssets();
        mRecentlyPlayedHandler = new Handler();
        // Recently played is read after a 2000 ms delay on a new Handler; onDestroy removes the
        // pending callbacks of this handler.
        mRecentlyPlayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRecentlyPlayed();
            }
        }, 2000);

        TransactionManager manager = ODServiceManager.instance().getTransactionManager();
        if(manager != null) {
            manager.updatePayments();
        }

        // The parental controls warning view is in the activity layout and is shown only while the
        // controls are on.
        View warningView = getActivity().findViewById(R.id.parentalControlsWarning);
        if(ParentalControlsUtils.areControlsEnabled(getActivity())) {
            warningView.setVisibility(View.VISIBLE);
        } else {
            warningView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this no replies reach the handlers until onResume registers again.
        mBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        Log.d("BrowseCategoryFragment", "onDestroy:");
        super.onDestroy();
        if(mRecentlyPlayedHandler != null)
            mRecentlyPlayedHandler.removeCallbacksAndMessages(null);

        // Asks ODServiceManager to flush its caches when the fragment is destroyed.
        ODServiceManager.instance().flushCaches();
        OpenHelperManager.releaseHelper();

    }

    /**
     * The reply comes back as CategoriesForGroupResponse and is handled by handleResponse.
     */
    private void loadCategories() {
        ODServiceManager.instance().requestCategoriesForGroup(getActivity(), categoryGroup);
    }

    /*
     * Checks all assets in the given category with a series ID to see if the
     * series is already recorded for this category. If it isn't, add the category
     * to the mSeriesIdToCategoryIdMap so we can populate the category with series
     * details later, and request those details.
     * Returns whether any series was already recorded for this category.
     */
    private boolean doSeriesCheck(int categoryId, List<Asset> assets) {
        // Becomes true if any asset's series already lists categoryId. For example, two recently
        // played episodes of series 7 passed one at a time with -300: the first call adds -300 to
        // series 7 and returns false, and the second finds it and returns true.
        boolean exist = false;
        for (Asset asset : assets) {
            // See if the asset is part of a series, if it is,
            // see if the series category has been added already or not,
            // and add the id if not, and record the categories we do see
            if (asset.getSeries() != null) {
                int seriesId = asset.getSeries().getSeriesId();
                List<Integer> seriesCatList = mSeriesIdToCategoryIdMap.get(seriesId);
                if (seriesCatList == null) {
                    seriesCatList = new ArrayList<>();
                    mSeriesIdToCategoryIdMap.put(seriesId, seriesCatList);
                }
                if (!seriesCatList.contains(categoryId)) {
                    seriesCatList.add(categoryId);
                } else {
                    exist = true;
                }

                // If we haven't stored the asset of a series cost,
                // record it. Its price info is copied onto recently played assets
                Asset seriesCostAsset = mSeriesIdToPriceMap.get(seriesId);
                if(seriesCostAsset == null) {
                    mSeriesIdToPriceMap.put(seriesId, asset);
                }

                // Series details are requested for every asset that has a series, including
                // repeats of the same series; each reply goes to handleSeriesUpdate.
                ODServiceManager.instance().requestSeriesDetails(getActivity(), seriesId, categoryGroup);
            }
        }
        return exist;
    }

    /**
     * Called when the background thread completes and returns data back to us.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleResponse(CategoriesForGroupResponse groupResponse) {
        // A null listener means the fragment is detached, so the reply is ignored.
        if (mAssetSelectedListener == null) return;

        Log.d("BrowseCategoryFragment", "handleResponse() called with: groupResponse = [" + groupResponse + "]");
        // Only successful replies for this fragment's group update the rows.
        if (groupResponse.isSuccessful() && groupResponse.getCategoryGroup().equals(categoryGroup)) {
            updateCategories(groupResponse.getCategories());
        }
        Log.d("BrowseCategoryFragment", "handleResponse: Failed// handle Error Here");
    }

    /**
     * Turns the category list into rows. Row keys start at 1000 in list order, so ids 5 and 9 get
     * keys 1000 and 1001, and those keys fix where their rows are added and removed.
     */
    private void updateCategories(List<Category> categories) {
        int currentKey = 1000;

        /* make sure categories list is up to date (correct number of loading categories) */
        for (Category category : categories) {
            // Each id is listed once, so a repeated reply does not add a second pending entry that
            // no asset reply would clear.
            if (!mCategoryReqList.contains(category.getId())) {
                mCategoryReqList.add(category.getId());
            }
        }

        for (Category category : categories) {
            // A new row replaces any earlier row for this id in mCategoryIdToRowMap, so the coming
            // asset reply fills the new row.
            CategoryRow row = new CategoryRow(category, mAssetSelectedListener, false);
            row.setSort(true);
            mCategoryIdToKeyMap.put(category.getId(), currentKey);
            mCategoryIdToRowMap.put(category.getId(), row);
            // keep the parent activity up-to-date with the categories we've found
            // and notify that we found a category in the state we are in.
            mNavMenuChangedListener.categoryAdded(category.getName(), category.getId(), false);
            // Let's request the assets for each category.
            ODServiceManager.instance().requestAssetsForCategory(getActivity(), category.getId(), categoryGroup);
            currentKey++;
        }
    }

    /**
     * Reloads the recently played row from the play record table, newest first, and requests asset
     * details for each record. handleAssetUpdate adds the assets one by one as they arrive.
     */
    private void updateRecentlyPlayed() {
        Log.d("BrowseCategoryFragment", "onResume: Updating Recently Played");
        CategoryRecyclerViewAdapter adapter = (CategoryRecyclerViewAdapter) mRecyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is set in onViewCreated, so this only throws if the view was never
            // created.
            throw new IllegalStateException("updateRecentlyPlayed(), CategoryRecyclerViewAdapter = null");
        }
        // The menu entry is hidden first and shown again only when records are found; when the
        // string forms match it stays hidden.
        mNavMenuChangedListener.setMenuVisibility(R.id.recently_played_menu,false);
        try {
            QueryBuilder<AssetPlayRecord, Integer> queryBuilder = mDbHelper.getDao().queryBuilder();
            // filter on category group
            queryBuilder.where().eq("categoryGroup", categoryGroup);

            queryBuilder.orderBy("updatedTime", false); // newest first
            List<AssetPlayRecord> records = queryBuilder.query();

            // if we previously retrieved these assets don't bother to re-do
            if (!mRecentlyPlayed.toString().contentEquals(records.toString())) {
                CategoryRow recentRow = mCategoryIdToRowMap.get(-300);
                // The row is cleared only when earlier records were loaded into it.
                if (recentRow != null && (mRecentlyPlayed.size() > 0)) {
                    recentRow.clear();
                }
                mRecentlyPlayed = records;
                // The count restarts at zero, and each request sent below raises it by one.
                mRecentlyPlayedReqCount = 0;
                // Takes only the 'recently played' row out of the series map. That lets
                // doSeriesCheck(-300, ...) decide afresh which series are already shown in that
                // row, while series replies still due for other rows find their rows.
                for (List<Integer> seriesCatList : mSeriesIdToCategoryIdMap.values()) {
                    seriesCatList.remove(Integer.valueOf(-300));
                }
                if (mRecentlyPlayed.size() > 0) {
                    mNavMenuChangedListener.setMenuVisibility(R.id.recently_played_menu,true);
                    for (AssetPlayRecord record : mRecentlyPlayed) {
                        mRecentlyPlayedReqCount++;
                        ODServiceManager.instance().requestAssetDetails(getActivity(), record.getAssetId(), categoryGroup);
                    }
                } else {
                    // No records: the -300 row is taken out of the adapter.
                    adapter.removeRow(-300);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the progress bar only when no recommendation, newly added, promoted or recently played
     * request is pending and no category waits for assets. The empty message then shows when the
     * adapter is missing or has no items.
     */
    private void updateProgressBarVisibility() {
        if ((mRecommendationsReqCount <= 0) && (mRecentlyAddedReqCount <= 0) && (mPromotedReqCount <= 0) &&
                mCategoryReqList.isEmpty() && (mRecentlyPlayedReqCount <= 0)) {
            if (mProgressBar != null ) {mProgressBar.setVisibility(View.INVISIBLE);}
            CategoryRecyclerViewAdapter adapter = (CategoryRecyclerViewAdapter) mRecyclerView.getAdapter();
            if (mSearchResult != null) {
                if (adapter != null) {
                    if(adapter.getItemCount() <= 0) {
                        mSearchResult.setVisibility(View.VISIBLE);
                    } else {
                        mSearchResult.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mSearchResult.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // This method will only be called when a message is posted in response
    // to the category getting updated through the requestAssetsForCategory message
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAssetsForCategory(CategoryAssetsUpdate assetUpdate) {
        // Detached fragments ignore the reply.
        if (getActivity() == null) return;

        // set progress bar visibility when all categories are done loading
        if (mCategoryReqList.contains(assetUpdate.getCategoryId())
                && assetUpdate.getCategoryGroup().equals(categoryGroup)) {
            // Removes by position from indexOf, because remove with an int category id would be
            // read as a position, not as the id.
            mCategoryReqList.remove(mCategoryReqList.indexOf(assetUpdate.getCategoryId()));

            CategoryRecyclerViewAdapter adapter = (CategoryRecyclerViewAdapter) mRecyclerView.getAdapter();
            CategoryRow attachedRow = mCategoryIdToRowMap.get(assetUpdate.getCategoryId());
            List<Asset> assets = null;
            if (attachedRow != null) {
                // The row is cleared before filling, so a repeated reply replaces its assets
                // instead of adding to them.
                attachedRow.clear();
                boolean exist = false;
                // With parental controls on, assets above the stored rating are filtered out; a
                // category can then become empty and its row is removed.
                if(ParentalControlsUtils.areControlsEnabled(getActivity())) {
                    assets = RatingsUtils.filterAssetsByRating(assetUpdate.getAssets(),
                            ParentalControlsUtils.getRating(getActivity()));
                } else {
                    assets = assetUpdate.getAssets();
                }

                if (assets.size() > 0) {
                    exist = true;
                }
                if (exist) {
                    // The row key comes from mCategoryIdToKeyMap, which updateCategories filled
                    // together with mCategoryIdToRowMap, so any row found above has a key.
                    adapter.addRow(mCategoryIdToKeyMap.get(assetUpdate.getCategoryId()), attachedRow);
                    // if there is stuff in the category, do a series check, and add it
                    // if it's not already added to the list.
                    doSeriesCheck(assetUpdate.getCategoryId(), assets);
                } else {
                    adapter.removeRow(mCategoryIdToKeyMap.get(assetUpdate.getCategoryId()));
                }

                // let the parent activity know we're good.
                mNavMenuChangedListener.categoryAdded(mCategoryIdToRowMap.get(assetUpdate.getCategoryId()).getDisplayName(),
                        assetUpdate.getCategoryId(), exist);
                attachedRow.addAssets(assets);
                adapter.notifyDataSetChanged();
            }

            updateProgressBarVisibility();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRecommendationsForCategoryResult(RecommendationsForCategoryResult result) {
        Log.d("BrowseCategoryFragment", "handleRecommendationsForCategoryResult: ");
        // The count is lowered before the activity check, so a reply that arrives while detached
        // still counts as settled.
        --mRecommendationsReqCount;

        if ((getActivity() == null)) return;

        CategoryRecyclerViewAdapter adapter = (CategoryRecyclerViewAdapter) mRecyclerView.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("handleRecommendationsForCategoryResult(), CategoryRecyclerViewAdapter is null");
        }

        List<Recommendations> recommendations = result.getRecommendations();
        SparseArray<String> nameArray = new SparseArray<>();
        SparseArray<List<Asset>> assetArray = new SparseArray<>();

        if (recommendations.size() > 0) {
            for (int i = 0; i < recommendations.size(); i++) {
                String name = recommendations.get(i).getName();
                // Keys are 100 + position in the reply; with three recommendations where the
                // second is empty after filtering, only keys 100 and 102 get rows.
                int key = 100 + i; // recommended key value = 100 + i
                List<Asset> assets = recommendations.get(i).getAssets();
                if(ParentalControlsUtils.areControlsEnabled(getActivity())) {
                    assets = RatingsUtils.filterAssetsByRating(assets,
                            ParentalControlsUtils.getRating(getActivity()));
                }

                if (assets.size() > 0) {
                    nameArray.put(key, name);
                    assetArray.put(key, assets);
                }
            }
        }

        // Rows from the previous result are removed by their stored keys before the new rows are
        // added, so no old recommendation row stays behind.
        for (int i = 0; i < mRecommendationsNameArray.size(); i++) {
            int key = mRecommendationsNameArray.keyAt(i);
            adapter.removeRow(key);
        }
        for (int i = 0; i < nameArray.size(); i++) {
            int key = nameArray.keyAt(i);
            String name = nameArray.valueAt(i);
            List<Asset> assets = assetArray.get(key);

            Category category = new Category();
            category.setName(name);
            category.setId(key);
            // Recommendation rows are built with the four-argument CategoryRow constructor, unlike
            // the other rows.
            CategoryRow row = new CategoryRow(category, mAssetSelectedListener, false, false);
            mCategoryIdToRowMap.put(key, row);
            adapter.addRow(key, row);
            row.addAssets(assets);
        }
        /* reset recommendation category/asset list */
        mRecommendationsNameArray = nameArray.clone();
        mRecommendationsAssetsArray = assetArray.clone();

        mNavMenuChangedListener.setRecommendationMenuItems(mRecommendationsNameArray, mRecommendationsAssetsArray);

        updateProgressBarVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRecommendationsFailure(RecommendationsForCategoryFailure failure) {
        Log.e("BrowseCategoryFragment", "handleRecommendationsForCategoryFailure: " + failure.getMessage());
        // The guard keeps the count from going below zero when a failure arrives after the timeout
        // or a new round reset it.
        if (mRecommendationsReqCount <= 0) {
            return;
        }
        --mRecommendationsReqCount;
        updateProgressBarVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAssetsForNewlyAdded(NewlyAddedUpdate newlyAddedUpdate) {
        Log.d("BrowseCategoryFragment", "handleAssetsForNewlyAdded: ");
        if (getActivity() == null) return;

        // set progress bar visibility when all categories are done loading
        if ((mRecentlyAddedReqCount > 0) && newlyAddedUpdate.getCategoryGroup().equals(categoryGroup)) {
            --mRecentlyAddedReqCount;

            CategoryRecyclerViewAdapter adapter = (CategoryRecyclerViewAdapter) mRecyclerView.getAdapter();
            CategoryRow attachedRow = mCategoryIdToRowMap.get(-200);
            List<Asset> assets = null;
            if (attachedRow != null) {
                // The row is emptied before refilling, and the menu entry follows whether any
                // filtered assets remain.
                attachedRow.clear();
                if (ParentalControlsUtils.areControlsEnabled(getActivity())) {
                    assets = RatingsUtils.filterAssetsByRating(newlyAddedUpdate.getNewlyAdded(),
                            ParentalControlsUtils.getRating(getActivity()));
                } else {
                    assets = newlyAddedUpdate.getNewlyAdded();
                }

                if (assets.size() > 0) {
                    attachedRow.addAssets(assets);
                    adapter.addRow(-200, attachedRow);
                    mNavMenuChangedListener.setMenuEnabled(R.id.recently_added_menu, true);
                    // Find all the series in this list of 'recently added' that
                    // we haven't loaded into the dictionary already
                    doSeriesCheck(-200, assets);
                } else {
                    adapter.removeRow(-200);
                    mNavMenuChangedListener.setMenuEnabled(R.id.recently_added_menu, false);
                }
            }
            updateProgressBarVisibility();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAssetUpdate(AssetDetailsRetrieved assetDetails) {
        Log.d("BrowseCategoryFragment", "handleAssetUpdate: " + mRecentlyPlayedReqCount);
        // make sure we are supposed to be requesting assets
        if ((mRecentlyPlayedReqCount > 0) && assetDetails.getCategoryGroup().equals(categoryGroup)) {
            --mRecentlyPlayedReqCount;

            CategoryRecyclerViewAdapter adapter = (CategoryRecyclerViewAdapter) mRecyclerView.getAdapter();
            CategoryRow recentRow = mCategoryIdToRowMap.get(-300);
            if (recentRow != null) {
                // skip the asset if its series is already recorded for the
                // 'recently played' row
                List<Asset> assets = new ArrayList<>();
                assets.add(assetDetails.getAsset());
                // Passing the single asset with -300 records its series under the recently played
                // row; when that series is already recorded there, the asset is skipped, so each
                // series shows at most once in this row.
                boolean exist = doSeriesCheck(-300, assets);
                if (!exist) {
                    // assets above the parental rating are left out
                    Asset returnedAsset = null;
                    if (ParentalControlsUtils.areControlsEnabled(getActivity())) {
                        // A comparator result of zero or less keeps the asset; higher results
                        // leave it out of the row.
                        if (RatingsUtils.comparator.compare(assetDetails.getAsset().getClassification(),
                                ParentalControlsUtils.getRating(getActivity())) <= 0) {
                            returnedAsset = assetDetails.getAsset();
                        }
                    } else {
                        returnedAsset = assetDetails.getAsset();
                    }
                    if (returnedAsset != null) {
                        // we must copy the series info as it doesn't return on asset details
                        if (returnedAsset.getSeries() != null) {
                            // Price data comes from the first asset of the same series seen in
                            // another row; without one, the asset keeps what the details reply
                            // carried.
                            Asset seriesAsset = mSeriesIdToPriceMap.get(returnedAsset.getSeries().getSeriesId());
                            if(seriesAsset != null) {
                                returnedAsset.setPrice(seriesAsset.getPrice());
                                returnedAsset.setInAppItem(seriesAsset.getInAppItem());
                                returnedAsset.setPurchaseDuration(seriesAsset.getPurchaseDuration());
                            }
                        }
                        // The row is added to the adapter with each asset that arrives, since the
                        // first asset that passes the checks is the one that makes the row show.
                        recentRow.addAsset(returnedAsset);
                        adapter.addRow(-300, recentRow);
                        adapter.notifyItemChanged(-300);
                        recentRow.getAssetAdapter().notifyDataSetChanged();
                    }
                }
            }
            updateProgressBarVisibility();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAssetDetailsFailure(AssetDetailsFailure assetDetailsFailure) {
        Log.d("BrowseCategoryFragment", "handleAssetDetailsFailure: " + mRecentlyPlayedReqCount);
        if (mRecentlyPlayedReqCount <= 0) {
            return;
        }
        --mRecentlyPlayedReqCount;
        updateProgressBarVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSeriesUpdate(AssetSeriesRetrieved seriesUpdateWrapper) {
        // Replies for another group's tab are dropped.
        if (!seriesUpdateWrapper.getCategoryGroup().equals(categoryGroup)) {
            // don't handle responses from another tab
            return;
        }

        if (seriesUpdateWrapper != null) {
            CategoryRecyclerViewAdapter adapter = (CategoryRecyclerViewAdapter) mRecyclerView.getAdapter();
            // find all categories that use this series
            for (Map.Entry<Integer, List<Integer>> entry :
                    mSeriesIdToCategoryIdMap.entrySet()) {

                // Check the series id to see if the series exists in our list
                if (seriesUpdateWrapper.getSeriesId() == entry.getKey()) {

                    // We've got the series id in the list, now go through all the category ids and
                    // add the returned series to that category
                    for(int categoryId : entry.getValue()) {
                        // get the row for this category so we can add the series to it
                        CategoryRow categoryRow = mCategoryIdToRowMap.get(categoryId);

                        if (categoryRow != null) {
                            categoryRow.addSeries(seriesUpdateWrapper.getSeries());
                            adapter.notifyItemChanged(categoryId);
                            // Promoted rows and ordinary rows have separate inner adapters, and
                            // only the one in use is notified.
                            if (categoryRow.isPromoted()) {
                                // Ok, so let's let the promoted adapter know that we've updated stuff
                                categoryRow.getPromotedAdapter().notifyDataSetChanged();
                            } else {
                                categoryRow.getAssetAdapter().notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    // Fills the promoted row with the promoted categories of this group
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePromotedCategoriesUpdate(PromotedCategoriesRetrieved promotedCategoriesResponse) {
        // Acts only while attached and while a promoted request from the current round is pending.
        if ((mNavMenuChangedListener != null) && mPromotedReqCount > 0) {
            if (promotedCategoriesResponse.getGroup().equals(categoryGroup)) {
                --mPromotedReqCount;
                CategoryRecyclerViewAdapter adapter = (CategoryRecyclerViewAdapter) mRecyclerView.getAdapter();
                CategoryRow row = mCategoryIdToRowMap.get(-400);
                // A null category list leaves the row untouched here and is removed by the check
                // below.
                if ((row != null) && (promotedCategoriesResponse.getCategories() != null)) {
                    row.clear();
                    row.setPromoted(true);
                    for(Category c : promotedCategoriesResponse.getCategories()) {
                        row.addPromotedAsset(c);
                    }

                    adapter.addRow(-400, row);
                    mNavMenuChangedListener.setMenuEnabled(R.id.promoted_menu, true);
                }

                // An empty list also lands here after the row was added and enabled above, so the
                // row is removed and the menu entry disabled, which is what stays in effect.
                if((promotedCategoriesResponse.getCategories() == null) ||
                        (promotedCategoriesResponse.getCategories().size() <= 0)) {
                    adapter.removeRow(-400);
                    mNavMenuChangedListener.setMenuEnabled(R.id.promoted_menu, false);
                }

                updateProgressBarVisibility();
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnAssetSelectedListener {
        void onAssetSelected(Asset asset, View view);
        void onCategorySelected(Category category, View view);
        void onSeriesSelected(Series series, View view, float price, InAppItem inAppItem, String purchaseDuration);
    }

    /**
     * Callbacks that keep the host activity's navigation menu in line with the rows: categories
     * found, fixed menu entries enabled or shown, and the current recommendation set.
     */
    public interface OnNavMenuChangedListener {
        /**
         * Called once per category with exist false when the category list arrives, and again with
         * its real state after its assets arrive.
         */
        void categoryAdded(String catName, int catId, boolean exist);
        void setMenuEnabled(@IdRes int catId, boolean exist);
        void setMenuVisibility(@IdRes int catId, boolean visible);
        /**
         * Receives copies of the recommendation names and assets keyed 100 + i, the same keys as
         * the recommendation rows.
         */
        void setRecommendationMenuItems(SparseArray<String> nameArray, SparseArray<List<Asset>> assetArray);
    }
}
