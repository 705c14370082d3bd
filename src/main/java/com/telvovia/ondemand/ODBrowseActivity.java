/*
 * Hosts BrowseCategoryFragment and turns its callbacks, the drawer and the toolbar search into
 * launches of other screens, all using CATEGORY_GROUP. Through OnNavMenuChangedListener, the
 * fragment adds category items, replaces recommendation items, and enables or shows fixed items in
 * mNavView's menu. onNavigationItemSelected tells these apart by menu group before it compares
 * fixed ids. mCategoryMenuItems keeps each category's item, so a repeated report updates that item
 * instead of adding another, and mRecommendationAssets holds the asset lists behind the current
 * recommendation items, keyed like their item ids.
 */
package com.telvovia.ondemand;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.AppConfig;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.InAppItem;
import com.telvovia.api.data.Series;

import java.util.List;

/**
 * Browsing one on-demand application: hosts BrowseCategoryFragment's rows and a navigation drawer
 * that the fragment keeps in step (promoted, recently added, recently played, the
 * recommendations and the categories, each opening AssetGridActivity). The toolbar's search runs
 * a text search in AssetGridActivity.
 */
public class ODBrowseActivity
        extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        BrowseCategoryFragment.OnAssetSelectedListener,
        BrowseCategoryFragment.OnNavMenuChangedListener {

    private static final String TAG = "ODBrowseActivity";
    /**
     * Extra key for the AppConfig that launch serializes and onCreate reads back.
     */
    private static final String APP_CONFIG = "APP_CONFIG";
    /**
     * Tag that onCreate uses to detect a fragment the fragment manager has already restored.
     */
    private static final String BROWSE_FRAGMENT = "BROWSE_FRAGMENT";

    /**
     * BrowseCategoryFragment.newInstance() gives no group, so the fragment browses its default
     * group; the grids opened from here use the same one.
     */
    private static final String CATEGORY_GROUP = "on_demand";

    // Menu groups of the items added at run time. Their item ids are category ids and
    // recommendation keys, which can overlap, so the group tells them apart.
    private static final int RECOMMENDATION_MENU_GROUP = 1;
    private static final int CATEGORY_MENU_GROUP = 2;
    /**
     * These orders put recommendations before categories. The i-th recommendation gets 100 + i,
     * and a category gets 1000 plus the number of categories added before it, so the third
     * category gets 1002.
     */
    private static final int RECOMMENDATION_MENU_ORDER = 100;
    private static final int CATEGORY_MENU_ORDER = 1000;

    private NavigationView mNavView;
    /**
     * Keyed by category id. Entries are only ever added, so its size counts the categories so far.
     */
    private final SparseArray<MenuItem> mCategoryMenuItems = new SparseArray<>();
    /**
     * Reassigned whole by setRecommendationMenuItems; its keys are the recommendation items' ids.
     */
    private SparseArray<List<Asset>> mRecommendationAssets = new SparseArray<>();

    /**
     * Started from the application context, so the intent needs a new task flag.
     */
    public static void launch(Context context, AppConfig app) {
        Intent intent = new Intent(context, ODBrowseActivity.class);
        intent.putExtra(APP_CONFIG, app);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odbrowse);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        AppConfig app = (AppConfig) getIntent().getSerializableExtra(APP_CONFIG);
        // Without the extra, the title falls back to the site's name.
        setTitle(app != null ? app.getName() : ODServiceManager.instance().getSiteName());

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match the drawer's current open state.
        toggle.syncState();

        mNavView = findViewById(R.id.nav_view);
        mNavView.setNavigationItemSelectedListener(this);

        // A text search (from here or the system) lists this group.
        AssetGridActivity.setStaticCategoryGroup(CATEGORY_GROUP);

        // After a re-creation the fragment manager has restored the fragment already.
        if (getSupportFragmentManager().findFragmentByTag(BROWSE_FRAGMENT) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.browse_content_container, BrowseCategoryFragment.newInstance(), BROWSE_FRAGMENT)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As on the other screens: without a service state the app is restarted.
        if (!ODServiceManager.instance().isInitalised()) {
            Log.d(TAG, "onResume: ODServiceManager state unknown: RESTARTING APP!!!");
            Intent startActivity = new Intent(this, StartupActivity.class);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // As in LiveTvActivity, code 1001 with FLAG_CANCEL_CURRENT replaces any pending
            // restart, which then fires one second later.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1001, startActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            finishAffinity();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_odbrowse_options, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // The menu's search item must provide an androidx SearchView as its action view, or this
        // cast fails.
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(ODBrowseActivity.this, AssetGridActivity.class);
                // Built like a system search intent, with the query under SearchManager.QUERY.
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                // Collapsing the search view leaves the toolbar in its normal state when the user
                // returns.
                searchItem.collapseActionView();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false means nothing is searched while typing, only on submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Groups are checked first because runtime item ids are category ids and recommendation
        // keys, which the fixed R.id comparisons below must not mistake for fixed items.
        if (item.getGroupId() == CATEGORY_MENU_GROUP) {
            AssetGridActivity.launchSearchWithCategoryId(this, id, item.getTitle().toString(), CATEGORY_GROUP);
        } else if (item.getGroupId() == RECOMMENDATION_MENU_GROUP) {
            // The assets come from the list stored under the same key by the last
            // setRecommendationMenuItems call.
            AssetGridActivity.launchForRecommendations(this, item.getTitle().toString(), mRecommendationAssets.get(id));
        } else if (id == R.id.promoted_menu) {
            AssetGridActivity.launchForPromoted(this, CATEGORY_GROUP);
        } else if (id == R.id.recently_added_menu) {
            AssetGridActivity.launchForRecentlyAdded(this, CATEGORY_GROUP);
        } else if (id == R.id.recently_played_menu) {
            AssetGridActivity.launchForRecentlyPlayed(this, CATEGORY_GROUP);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes after any selection, including an item that none of the branches
        // handles.
        drawer.closeDrawer(GravityCompat.START);
        // Returning true lets the navigation view show the item as selected.
        return true;
    }

    // BrowseCategoryFragment.OnAssetSelectedListener

    @Override
    public void onAssetSelected(Asset asset, View view) {
        DetailsActivity.launchWithTransition(this, asset, view, CATEGORY_GROUP);
    }

    @Override
    public void onCategorySelected(Category category, View view) {
        PromotedCategoryActivity.startActivity(this, category, CATEGORY_GROUP);
    }

    @Override
    public void onSeriesSelected(Series series, View view, float price, InAppItem inAppItem, String purchaseDuration) {
        // The series' price, in-app item and purchase duration are passed on unchanged.
        SeriesDetailsActivity.startActivityWithTransition(this, series, view, CATEGORY_GROUP, price, inAppItem, purchaseDuration);
    }

    // BrowseCategoryFragment.OnNavMenuChangedListener

    /**
     * A category gets a drawer item when it is first found; the item shows only while the
     * category has assets to show (exist).
     */
    @Override
    public void categoryAdded(String catName, int catId, boolean exist) {
        MenuItem item = mCategoryMenuItems.get(catId);
        if (item == null) {
            // The order is 1000 plus the number of categories already added, so the drawer lists
            // categories in the order they were first reported.
            item = mNavView.getMenu().add(CATEGORY_MENU_GROUP, catId, CATEGORY_MENU_ORDER + mCategoryMenuItems.size(), catName);
            mCategoryMenuItems.put(catId, item);
        }
        // Set on every report, so a category can be hidden and shown again without its item being
        // removed.
        item.setVisible(exist);
    }

    @Override
    public void setMenuEnabled(@IdRes int catId, boolean exist) {
        // findItem searches the whole menu by id; an id with no item is ignored.
        MenuItem item = mNavView.getMenu().findItem(catId);
        if (item != null) {
            // Disabling leaves the item visible but not selectable, unlike setMenuVisibility.
            item.setEnabled(exist);
        }
    }

    @Override
    public void setMenuVisibility(@IdRes int catId, boolean visible) {
        MenuItem item = mNavView.getMenu().findItem(catId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Replaces the drawer's recommendation items: one per key, opening its assets in a grid.
     */
    @Override
    public void setRecommendationMenuItems(SparseArray<String> nameArray, SparseArray<List<Asset>> assetArray) {
        Menu menu = mNavView.getMenu();
        // Removing the whole group first drops items whose keys are no longer reported; category
        // and fixed items stay.
        menu.removeGroup(RECOMMENDATION_MENU_GROUP);
        for (int i = 0; i < nameArray.size(); i++) {
            // Items follow the array's index order, so the second one gets order 101.
            menu.add(RECOMMENDATION_MENU_GROUP, nameArray.keyAt(i), RECOMMENDATION_MENU_ORDER + i, nameArray.valueAt(i));
        }
        // Kept by reference, not copied; onNavigationItemSelected looks assets up in this array.
        mRecommendationAssets = assetArray;
    }
}
