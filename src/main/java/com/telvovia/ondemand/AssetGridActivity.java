/*
 * Shows a grid of on-demand assets, or of promoted categories, chosen by the action of the intent
 * that started the activity. The static launch helpers build those intents, and handleIntent
 * dispatches each action to a request method. Each request method sets a one-shot flag and asks
 * ODServiceManager for data. Results come back as EventBus events on the main thread. Each
 * subscriber acts only when its flag is set and, for most events, only when the event's category
 * group matches categoryGroup. Asset lists are filtered by parental-control rating and reduced to
 * one asset per series through doSeriesCheck, and series details arrive later through
 * handleSeriesUpdate.
 */
package com.telvovia.ondemand;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.InAppItem;
import com.telvovia.api.data.Person;
import com.telvovia.api.data.PersonSearchResult;
import com.telvovia.api.data.Role;
import com.telvovia.api.data.Series;
import com.telvovia.api.event.AssetDetailsRetrieved;
import com.telvovia.api.event.AssetSeriesRetrieved;
import com.telvovia.api.event.CategoryAssetsUpdate;
import com.telvovia.api.event.NewReleaseUpdate;
import com.telvovia.api.event.NewlyAddedUpdate;
import com.telvovia.api.event.PromotedCategoriesRetrieved;
import com.telvovia.api.event.SearchAssetsUpdate;
import com.telvovia.api.event.SearchPeopleUpdate;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.ondemand.adapter.AssetSearchResultsAdapter;
import com.telvovia.ondemand.adapter.PromotedRecyclerViewAdapter;
import com.telvovia.ondemand.data.AssetPlayRecord;
import com.telvovia.ondemand.data.DatabaseHelper;
import com.telvovia.ondemand.parentalcontrols.ParentalControlsUtils;
import com.telvovia.util.RatingsUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetGridActivity extends AppCompatActivity {
    /**
     * Read by handleIntent only for ACTION_SEARCH intents, which carry no CATEGORY_GROUP extra.
     * Being static, one value is shared by every instance of this activity.
     */
    private static String staticCategoryGroup = "";

    public static void setStaticCategoryGroup(String newStaticCategoryGroup) {
        staticCategoryGroup = newStaticCategoryGroup;
    }

    /**
     * Sent with each service request and compared against the group of incoming events. onCreate
     * sets it to "on_demand", and handleIntent overwrites it from the intent extra or from
     * staticCategoryGroup for every action except RECOMMENDATIONS.
     */
    private String categoryGroup;
    private EventBus mBus = EventBus.getDefault();

    private RecyclerView mGridView;
    private AssetSearchResultsAdapter mAdapter = null;
    private PromotedRecyclerViewAdapter mPromotedAdapter = null;
    /**
     * Promoted category id mapped to its category, filled by handlePromotedCategoriesUpdate. A
     * repeated id overwrites its entry, and the map is only cleared in onCreate.
     */
    private Map<Integer, Category> mPromotedCategoriesIdMap;
    private String mSearchQuery;
    private ProgressBar mProgressBar;
    private TextView mNoContentText;
    //Flags to ensure only views that have started the search action respond to a result
    private boolean mAssetSearchFlag;
    private boolean mPersonSearchFlag;
    private boolean mAssetsForCategorySearchFlag;
    private boolean mNewReleaseSearchFlag;
    private boolean mRecentlyAddedSearchFlag;
    private boolean mPromotedSearchFlag;

    /**
     * Asset ids requested for a person search, each mapped to whether its details were already
     * accepted. False means the request is pending; true means the asset was added, so a repeated
     * AssetDetailsRetrieved for that id is ignored.
     */
    private Map<Integer, Boolean> mPersonAssetSearchMap;
    /**
     * Series ids requested by doSeriesCheck, each mapped to whether the series was added to the
     * adapter. The mere presence of an id blocks a second request and a second asset of that
     * series; true blocks a repeated AssetSeriesRetrieved.
     */
    private Map<Integer, Boolean> mSeriesIdSearchMap;

    /**
     * Taken from OpenHelperManager in onCreate and released in onDestroy; only doRecentlyPlayed
     * reads from it.
     */
    private DatabaseHelper mDbHelper;


    /**
     * The grid click listeners forward to showDetails, showSeries and showPromotedAssets, each of
     * which starts another activity with the current categoryGroup.
     */
    private AssetSearchResultsAdapter.OnAssetClickedAdapter mHandleAssetClicked = new AssetSearchResultsAdapter.OnAssetClickedAdapter() {
        @Override
        public void assetClicked(View view, Asset asset) {
            showDetails(view, asset);
        }
    };

    private AssetSearchResultsAdapter.OnSeriesClickedAdapter mHandleSeriesClicked = new AssetSearchResultsAdapter.OnSeriesClickedAdapter(){
        @Override
        public void seriesClicked(View view, Series series, float price, InAppItem inAppItem, String purchaseDuration) {
            showSeries(view,series,price,inAppItem,purchaseDuration);
        }
    };

    private PromotedRecyclerViewAdapter.OnCategoryClickedAdapter mHandleCategoryClicked = new PromotedRecyclerViewAdapter.OnCategoryClickedAdapter(){
        @Override
        public void categoryClicked(View view, Category category) {
            showPromotedAssets(category);
        }
    };

    /**
     * Each launcher builds an explicit intent whose action string and extra keys must match the
     * checks in handleIntent exactly, or the intent falls through every branch and nothing is
     * requested.
     */
    static public void launchSearchWithPersonName(Context context, Person person, String categoryGroup) {
        Intent intent = new Intent(context, AssetGridActivity.class);
        intent.setAction("com.telvovia.ondemand.PERSON_SEARCH");
        intent.putExtra("PERSON", person);
        intent.putExtra("CATEGORY_GROUP", categoryGroup);
        context.startActivity(intent);
    }

    static public void launchSearchWithCategoryId(Context context, int categoryId, String name, String categoryGroup) {
        Intent intent = new Intent(context, AssetGridActivity.class);
        intent.setAction("com.swiftnetowrks.ondemand.CATEGORY");
        intent.putExtra("CATEGORY_ID", categoryId);
        intent.putExtra("CATEGORY_NAME", name);
        intent.putExtra("CATEGORY_GROUP", categoryGroup);
        context.startActivity(intent);
    }

    static public void launchForRecentlyPlayed(Context context, String categoryGroup) {
        Intent intent = new Intent(context, AssetGridActivity.class);
        intent.setAction("com.telvovia.ondemand.RECENTLY_PLAYED");
        intent.putExtra("CATEGORY_GROUP", categoryGroup);
        context.startActivity(intent);
    }

    static public void launchForRecentlyAdded(Context context, String categoryGroup) {
        Intent intent = new Intent(context, AssetGridActivity.class);
        intent.setAction("com.telvovia.ondemand.RECENTLY_ADDED");
        intent.putExtra("CATEGORY_GROUP", categoryGroup);
        context.startActivity(intent);
    }

    static public void launchForPromoted(Context context, String categoryGroup) {
        Intent intent = new Intent(context, AssetGridActivity.class);
        intent.setAction("com.telvovia.ondemand.PROMOTED");
        intent.putExtra("CATEGORY_GROUP", categoryGroup);
        context.startActivity(intent);
    }

    /**
     * The cast to Serializable fails with a ClassCastException at run time if the passed List
     * implementation is not Serializable.
     */
    static public void launchForRecommendations(Context context, String title, List<Asset> assets) {
        Intent intent = new Intent(context, AssetGridActivity.class);
        intent.setAction("com.telvovia.ondemand.RECOMMENDATIONS");
        intent.putExtra("CATEGORY_NAME", title);
        intent.putExtra("ASSETS", (Serializable) assets);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_grid);
        // Registration has to happen before handleIntent sends any request so that the replies are
        // delivered; onResume registers again only after onPause has unregistered.
        mBus.register(this);

        mGridView = (RecyclerView) findViewById(R.id.asset_grid_recycler);
        // The number of grid columns comes from a resource, so it can differ between device
        // configurations.
        int cols =  getResources().getInteger(R.integer.grid_item_count);
        mGridView.setLayoutManager(new GridLayoutManager(this, cols, GridLayoutManager.VERTICAL, false));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }
        mProgressBar = findViewById(R.id.progressBar);
        // The spinner stays visible until one of the result handlers hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mNoContentText = findViewById(R.id.no_content_text);
        mNoContentText.setVisibility(View.INVISIBLE);

        categoryGroup = "on_demand";
        mPromotedCategoriesIdMap = new HashMap<>();
        mPromotedCategoriesIdMap.clear();

        // Every flag starts cleared, so events from requests made elsewhere are ignored until this
        // activity sends a request of its own.
        mAssetSearchFlag = false;
        mPersonSearchFlag = false;
        mAssetsForCategorySearchFlag = false;
        mNewReleaseSearchFlag = false;
        mRecentlyAddedSearchFlag = false;
        mPromotedSearchFlag = false;
        mPersonAssetSearchMap = new HashMap<Integer, Boolean>();
        mSeriesIdSearchMap = new HashMap<>();

        mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        // Only the launching intent is handled here; intents delivered to an existing instance
        // arrive through onNewIntent.
        handleIntent(getIntent());
    }


    @Override
    protected void onResume() {
        super.onResume();

        //Check app is in a known state
        if (!ODServiceManager.instance().isInitalised()) {
            Log.d("AssetGridActivity", "onResume: ODServiceManager state unknown: RESTARTING APP!!!");
            // Schedules StartupActivity on an RTC alarm about one second from now, then closes
            // every activity in this task, so the app starts again from its start screen.
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1001.
            Intent intent = new Intent(this, StartupActivity.class);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            finishAffinity();
        } else {
            // onCreate has already registered before the first resume, and EventBus throws if the
            // same subscriber registers twice, so the check is needed.
            if (!mBus.isRegistered(this)) {
                mBus.register(this);
            }

            // The transaction manager may be null; when it is present, payments are refreshed on
            // every resume.
            TransactionManager tMgr = ODServiceManager.instance().getTransactionManager();
            if (tMgr != null)
                tMgr.updatePayments();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events posted while the activity is paused are not delivered here, and the flag for a
        // request still in progress stays set.
        mBus.unregister(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the getHelper call made in onCreate.
        OpenHelperManager.releaseHelper();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // An unrecognised action matches no branch, which leaves the grid without an adapter and
        // the spinner showing.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            categoryGroup = AssetGridActivity.staticCategoryGroup;
            mSearchQuery = intent.getStringExtra(SearchManager.QUERY);
            doSearch(mSearchQuery);
        }
        else if ("com.telvovia.ondemand.PERSON_SEARCH".equals(intent.getAction())) {
            categoryGroup = intent.getStringExtra("CATEGORY_GROUP");
            Person person = (Person) intent.getSerializableExtra("PERSON");
            // The PERSON extra must be present, because getName is called on it directly here and
            // in doPersonSearch.
            setActionBarTitle(person.getName());
            doPersonSearch(person);
        }
        else if ("com.swiftnetowrks.ondemand.CATEGORY".equals(intent.getAction())) {
            String title = intent.getStringExtra("CATEGORY_NAME");
            categoryGroup = intent.getStringExtra("CATEGORY_GROUP");
            // The default of -1 marks a missing extra; in that case the activity finishes without
            // sending any request.
            int categoryId = intent.getIntExtra("CATEGORY_ID", -1);
            if (categoryId == -1) {
                Log.d("AssetGridActivity", "handleIntent: Unknown Category ID "+categoryId);
                finish();
            } else {
                setActionBarTitle(title);
                doCategorySearch(categoryId);
            }
        } else if ("com.telvovia.ondemand.RECENTLY_PLAYED".equals(intent.getAction())) {
            categoryGroup = intent.getStringExtra("CATEGORY_GROUP");
            doRecentlyPlayed();
        } else if ("com.telvovia.ondemand.RECENTLY_ADDED".equals(intent.getAction())) {
            categoryGroup = intent.getStringExtra("CATEGORY_GROUP");
            doRecentlyAdded();
        } else if ("com.telvovia.ondemand.PROMOTED".equals(intent.getAction())) {
            categoryGroup = intent.getStringExtra("CATEGORY_GROUP");
            doPromoted();
        } else if ("com.telvovia.ondemand.RECOMMENDATIONS".equals(intent.getAction())) {
            // Recommended assets come straight from the intent. No request is made, no parental
            // filter or series check is applied, and categoryGroup keeps its earlier value.
            setActionBarTitle(intent.getStringExtra("CATEGORY_NAME"));
            updateRecommendationsAssets((List<Asset>) intent.getSerializableExtra("ASSETS"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen rather than navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            //action bar back arrow
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //ActionBar Helpers


    private void setActionBarTitle(String text) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(text);
    }

    private void doPromoted(){
        Log.d("AssetGridActivity", "doPromoted: ");
        // The flag is set before the request so that handlePromotedCategoriesUpdate accepts the
        // reply.
        mPromotedSearchFlag = true;
        ODServiceManager.instance().requestPromotedCategories(this, categoryGroup);

        setActionBarTitle(getString(R.string.promoted_title));
    }

    private void showDetails(View origin, Asset asset) {
        DetailsActivity.launchWithTransition(this, asset, origin, categoryGroup);
    }

    /**
     * The results are taken by handleSearchAssetResults while mAssetSearchFlag is set.
     */
    private void doSearch(String assetName) {
        Log.d("AssetGridActivity", "doSearch: forAsset: " + assetName);
        mAssetSearchFlag = true;
        ODServiceManager.instance().startAssetSearch(this, assetName, categoryGroup);
    }

    private void doPersonSearch(Person person) {
        Log.d("AssetGridActivity", "doPersonSearch: forPerson: " + person.getName());
        mPersonSearchFlag = true;
        // Only the name is sent, so the search can return several people who share that name;
        // handleSearchPeopleResults keeps only exact matches.
        ODServiceManager.instance().startPersonSearch(this, person.getName());
    }

    private void doCategorySearch(int categoryId) {
        Log.d("AssetGridActivity", "doCategorySearch: categoryId " + categoryId);
        mAssetsForCategorySearchFlag = true;
        ODServiceManager.instance().requestAssetsForCategory(this, categoryId, categoryGroup);
    }

    /**
     * Creates a fresh adapter, reads the play records of the current group newest first, and
     * requests details for each asset. handleAssetUpdate appends each reply as it arrives, so the
     * order on screen follows the order of the replies.
     */
    private void doRecentlyPlayed(){
        Log.d("AssetGridActivity", "doRecentlyPlayed: " + categoryGroup);

        // With this flag cleared, handleAssetUpdate adds every asset-details event without
        // checking mPersonAssetSearchMap or the category group.
        mPersonSearchFlag = false;

        mAdapter = new AssetSearchResultsAdapter(true);
        mAdapter.setOnAssetClickListener(mHandleAssetClicked);
        mAdapter.setOnSeriesClickListener(mHandleSeriesClicked);
        mGridView.setAdapter(mAdapter);

        try {
            QueryBuilder<AssetPlayRecord, Integer> builder = mDbHelper.getDao().queryBuilder();
            builder.where().eq("categoryGroup", categoryGroup);
            builder.orderBy("updatedTime", false);

            List<AssetPlayRecord> records = builder.query();
            if(records != null && records.size() >0) {
                for (AssetPlayRecord playRecord : records) {
                    ODServiceManager.instance().requestAssetDetails(this, playRecord.getAssetId(), categoryGroup);
                }
            }

        } catch (SQLException e) {
            // A database error is only printed; no requests are sent and the grid stays empty.
            e.printStackTrace();
        }

        setActionBarTitle(getString(R.string.recently_played_title));
    }

    private void doRecentlyAdded(){
        Log.d("AssetGridActivity", "doRecentlyAdded: " + categoryGroup);
        mRecentlyAddedSearchFlag = true;
        ODServiceManager.instance().requestNewlyAdded(this, categoryGroup);

        setActionBarTitle(getString(R.string.recently_added_title));
    }

    //
    // EventBus Handlers
    //
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSearchAssetResults(SearchAssetsUpdate e) {
        // The flag is cleared on the first accepted result, so only one SearchAssetsUpdate is
        // handled for each search.
        if (!mAssetSearchFlag) {
            return;
        }
        mAssetSearchFlag = false;

        Log.d("AssetGridActivity", "handleResults: " + e.assets );

        if (mAdapter == null) {
            mAdapter = new AssetSearchResultsAdapter(true);
            mAdapter.setOnAssetClickListener(mHandleAssetClicked);
            mAdapter.setOnSeriesClickListener(mHandleSeriesClicked);
            mGridView.setAdapter(mAdapter);
        }
        // Replaces any earlier results rather than appending to them, and their series too.
        mAdapter.clearAdapter();
        mSeriesIdSearchMap.clear();

        List<Asset> assets;
        // With parental controls on, assets rated above the stored rating are removed before
        // display.
        if (ParentalControlsUtils.areControlsEnabled(this)) {
            String controlledRating = ParentalControlsUtils.getRating(this);
            assets = RatingsUtils.filterAssetsByRating(e.assets, controlledRating);
        } else {
            assets = e.assets;
        }

        // An empty list still goes through the steps below, which add nothing and hide the
        // spinner.
        if(assets.isEmpty()) {
            if(mNoContentText != null) {
                mNoContentText.setText(R.string.no_search_results_found);
                mNoContentText.setVisibility(View.VISIBLE);
            }
        }

        List<Asset> assetsForAdapter = doSeriesCheck( assets);

        mAdapter.addAssets(assetsForAdapter);
        // For example, the query dune gives the title "dune" search results.
        if(mSearchQuery != null && !mSearchQuery.isEmpty() && getSupportActionBar() != null )
            setActionBarTitle(String.format("\"%s\" search results", mSearchQuery));

        if(mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSearchPeopleResults(SearchPeopleUpdate e) {
        // The flag stays set, so handleAssetUpdate still checks the asset details that follow.
        if (!mPersonSearchFlag) {
            return;
        }
        Log.d("AssetGridActivity", "handleSearchPeopleResults: " + e.people);

        // The new adapter replaces any earlier grid; matching assets are then added one by one in
        // handleAssetUpdate.
        mAdapter = new AssetSearchResultsAdapter(true);
        mAdapter.setOnAssetClickListener(mHandleAssetClicked);
        mAdapter.setOnSeriesClickListener(mHandleSeriesClicked);
        mGridView.setAdapter(mAdapter);

        //One search may return multiple people so we need to make sure we have all the assets on
        // all the people with these names
        mPersonAssetSearchMap.clear();

        // Only people whose name equals the search string, ignoring case, count. Each distinct
        // asset id across all their roles is requested once: two such people who both have a role
        // in asset 5 produce a single request.
        for (PersonSearchResult result : e.people) {
            if (result.getName().equalsIgnoreCase(e.searchString)) {
                for (Role role : result.getRoles()) {
                    if (!mPersonAssetSearchMap.containsKey(role.getAsset_id())) {
                        mPersonAssetSearchMap.put(role.getAsset_id(), false);
                        ODServiceManager.instance().requestAssetDetails(this, role.getAsset_id(), categoryGroup);
                    }
                }
            }
        }
        // When no roles match, the no-content text is shown; its text is not set here, so it shows
        // whatever it already holds.
        if(mPersonAssetSearchMap.size() == 0) {
            mNoContentText.setVisibility(View.VISIBLE);
        }

        if(mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCategoryAssets(CategoryAssetsUpdate e){
        // An event for another group is skipped and leaves the flag set, so a later event for the
        // matching group is still taken.
        if(mAssetsForCategorySearchFlag && e.getCategoryGroup().equals(categoryGroup))
        {
            mAssetsForCategorySearchFlag = false;
            Log.d("AssetGridActivity", "handleCategoryAssets: " + e.getAssets());

            updateAssetList(e.getAssets());

            if(mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRecentlyAdded(NewlyAddedUpdate newlyAddedUpdate) {
        // Follows the same flag-and-group rule as handleCategoryAssets and replaces the grid
        // through updateAssetList.
        if(mRecentlyAddedSearchFlag && newlyAddedUpdate.getCategoryGroup().equals(categoryGroup))
        {
            mRecentlyAddedSearchFlag = false;

            List<Asset> assets = newlyAddedUpdate.getNewlyAdded();

            updateAssetList(assets);

            if(mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNewReleases(NewReleaseUpdate newReleasesUpdate) {
        // Acts only while mNewReleaseSearchFlag is set and the event's group matches
        // categoryGroup, then clears the flag.
        if(mNewReleaseSearchFlag && newReleasesUpdate.getGroup().equals(categoryGroup))
        {
            mNewReleaseSearchFlag = false;
            Log.d("AssetGridActivity", "handleCategoryAssets: " + newReleasesUpdate.getNewReleases());

            updateAssetList(newReleasesUpdate.getNewReleases());

            if(mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAssetUpdate(AssetDetailsRetrieved e) {
        //If a PeopleSearch we need to check that the result is relevant
        if (mPersonSearchFlag) {
            // Accepts only an id that was requested, not yet accepted, and belongs to the current
            // group. Marking it true makes later duplicates return here.
            if (!mPersonAssetSearchMap.containsKey(e.getAssetId()) ||
                    mPersonAssetSearchMap.get(e.getAssetId()) == true ||
                    !e.getCategoryGroup().equals(categoryGroup)) {
                return;
            } else {
                mPersonAssetSearchMap.put(e.getAssetId(), true);
            }
        }

        Log.d("AssetGridActivity", "handleAssetUpdate: " + e);
        List<Asset> assets = new ArrayList<Asset>();
        Asset asset = e.getAsset();
        if (ParentalControlsUtils.areControlsEnabled(this)) {
            String controlledRating = ParentalControlsUtils.getRating(this);
            // The asset is kept when the ratings comparator places its classification at or below
            // the controlled rating.
            if (RatingsUtils.comparator.compare(asset.getClassification(), controlledRating) <= 0) {

                assets.add(asset);
            }
        } else {
            assets.add(asset);
        }

        // The list holds at most one asset, and it is dropped if its series is already in
        // mSeriesIdSearchMap.
        assets = doSeriesCheck(assets);

        if(!assets.isEmpty()) {
            // The asset is appended without clearing the adapter, so this grid fills one reply at
            // a time.
            mAdapter.addAsset(assets.get(0));
        }

        if(mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSeriesUpdate(AssetSeriesRetrieved e){

        // Series ids enter the map only through doSeriesCheck, so series events for other screens
        // or for lists since replaced are ignored. A null series still marks its id true, so a
        // later event for that id is also ignored.
        if(!mSeriesIdSearchMap.containsKey(e.getSeriesId()) ||
                mSeriesIdSearchMap.get(e.getSeriesId()) == true ||
                !e.getCategoryGroup().equals(categoryGroup)) {
            return;
        } else {
            mSeriesIdSearchMap.put(e.getSeriesId(), true);
        }

        Log.d("AssetGridActivity", "handleSeriesUpdate: " + e);

        if(e.getSeries() != null) {
            if(mAdapter != null)
                mAdapter.addSeries(e.getSeries());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePromotedCategoriesUpdate(PromotedCategoriesRetrieved e){
        // One-shot: only the first promoted-categories result after doPromoted is used.
        if(!mPromotedSearchFlag) return;
        mPromotedSearchFlag = false;
        Log.d("AssetGridActivity", "handlePromotedCategoriesUpdate: " + e.getCategories().size());

        mPromotedAdapter = new PromotedRecyclerViewAdapter();
        mPromotedAdapter.setOnCategoryClickListener(mHandleCategoryClicked);
        // Swaps the grid over to the category adapter; categories appear in the order the event
        // lists them.
        mGridView.setAdapter(mPromotedAdapter);

        for (Category category : e.getCategories()) {
            mPromotedCategoriesIdMap.put(category.getId(), category);
            mPromotedAdapter.addCategory(category);
        }

        if(mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
    }

    //
    // Grid "Page" Transitioning Methods
    //
    private void showPromotedAssets(Category category) {
        PromotedCategoryActivity.startActivity(this, category, categoryGroup);
    }

    private void showSeries(View origin, Series series, float price, InAppItem inAppItem, String purchaseDuration) {
        SeriesDetailsActivity.startActivityWithTransition(this, series, origin, categoryGroup, price, inAppItem, purchaseDuration);
    }

    /**
     * Clears the adapter and adds the given assets in order. An existing adapter is reused as it
     * is, otherwise a new one is created with false.
     */
    private void updateRecommendationsAssets(List<Asset> assets) {
        if(mAdapter == null) {
            mAdapter = new AssetSearchResultsAdapter(false);
            mAdapter.setOnAssetClickListener(mHandleAssetClicked);
            mAdapter.setOnSeriesClickListener(mHandleSeriesClicked);
            mGridView.setAdapter(mAdapter);
        }
        mAdapter.clearAdapter();
        mAdapter.addAssets(assets);

        if(mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shared by the category, newly-added and new-release handlers. It clears both the adapter and
     * mSeriesIdSearchMap, applies the parental filter, and keeps one asset per series before
     * adding the result.
     */
    private void updateAssetList(List<Asset> assets) {
        if(mAdapter == null) {
            mAdapter = new AssetSearchResultsAdapter(true);
            mAdapter.setOnAssetClickListener(mHandleAssetClicked);
            mAdapter.setOnSeriesClickListener(mHandleSeriesClicked);
            mGridView.setAdapter(mAdapter);
        }
        mAdapter.clearAdapter();
        // Clearing the map means series replies still pending from the previous list now fail the
        // containsKey check in handleSeriesUpdate and are ignored.
        mSeriesIdSearchMap.clear();

        if (ParentalControlsUtils.areControlsEnabled(this)) {
            String controlledRating = ParentalControlsUtils.getRating(this);
            assets = RatingsUtils.filterAssetsByRating(assets, controlledRating);
        }

        List<Asset> assetsForAdapter = doSeriesCheck( assets);

        mAdapter.addAssets(assetsForAdapter);
    }

    /**
     * Keeps only the first asset seen for each series id and requests that series' details once;
     * later assets of the same series are dropped. For example, A (series 7), B (series 7) and C
     * (no series) give [A, C] and one request for series 7. The map is cleared when a new result
     * set replaces the list, so a series seen in an earlier result set is requested again.
     */
    private List<Asset> doSeriesCheck(List<Asset> assets){
        List<Asset> assetsForAdapter = new ArrayList<>();
        for (Asset item : assets) {
            if(item.getSeries() != null) {
                int id = item.getSeries().getSeriesId();
                if (!mSeriesIdSearchMap.containsKey(id)) {
                    assetsForAdapter.add(item);
                    //Request Series We don't know about
                    mSeriesIdSearchMap.put(id, false);
                    // The reply is handled in handleSeriesUpdate, which checks this id and
                    // categoryGroup before adding the series.
                    ODServiceManager.instance().requestSeriesDetails(this, id, categoryGroup);
                } else {
                    //If a series already requested yet to be received do nothing
                }
            } else {
                //Asset has no series so add to list
                assetsForAdapter.add(item);
            }
        }
        return assetsForAdapter;
    }
}
