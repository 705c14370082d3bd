/*
 * Walks the browse screen of the first application and the screens it opens, driving Robolectric
 * by hand. Screens follows started activities and checks their texts, AppServices runs started
 * services, and ServerRule supplies the server and its events. Order matters here. The play record
 * must exist before the screen starts. The rows' series requests are held back until the two
 * seconds in which recently played is read have passed, so the rows come out in one fixed order.
 * Each drawer entry opens a grid that is checked and then left with back before the next entry.
 */
package com.telvovia.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.event.PromotedCategoriesRetrieved;
import com.telvovia.api.service.SeriesDetailsService;
import com.telvovia.ondemand.adapter.AssetSearchResultsAdapter;
import com.telvovia.ondemand.data.AssetPlayRecord;
import com.telvovia.ondemand.data.DatabaseHelper;
import com.telvovia.testutil.AppServices;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Browsing an application: its rows, its drawer, and the asset grids and promoted category it opens. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void rowsDrawerGridsAndSearch() {
        // Registers device dev-101 so ODServiceManager holds the site's applications before the
        // browse screen is launched.
        rule.registerApp("dev-101");
        Screens screens = new Screens(rule.events());
        // a film played before (PlaybackActivity keeps these records)
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getDao()
                .create(new AssetPlayRecord(102, 5400000, 600000, "MA", System.currentTimeMillis(), "on_demand"));

        // Launches the browse screen for the first application; follow returns the activity once
        // it has started.
        ODBrowseActivity.launch(RuntimeEnvironment.getApplication(), ODServiceManager.instance().getApps().get(0));
        ODBrowseActivity browse = screens.follow();
        // the rows' series replies come after recently played is read (2 s after resume)
        List<Intent> seriesRequests = new ArrayList<>();
        // Drains the started services one at a time, idling the main looper after each so the
        // services they start are queued as well. Series detail requests are set aside and every
        // other service is run at once.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; AppServices.idleMain()) {
            if (SeriesDetailsService.class.getName().equals(i.getComponent().getClassName())) {
                seriesRequests.add(i);
            } else {
                AppServices.run(i);
            }
        }
        // Advancing the main looper by two seconds lets recently played be read before the
        // held-back series replies are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        seriesRequests.forEach(AppServices::run);
        // The screen's texts from top to bottom: each row header followed by its items. The
        // toolbar's buttons appear as their descriptions in brackets.
        String[] rows = {"Movies", "[Open navigation drawer]", "[Search]",
                "Promoted", "Staff Picks", "Tonight",
                "Recently Played", "Night Shift",
                "Recently Added", "Tidewater", "Tidewater", "Quiet Harbour",
                "Most popular", "Night Shift", "Harbour Run", "S1-E1 Tidewater: Arrival", "S1-E2 Tidewater: Undertow", "Quiet Harbour",
                "Action", "Harbour Run", "Night Shift",
                "Drama", "Night Shift", "Quiet Harbour",
                "Series", "Tidewater", "Tidewater", "Tidewater", "Tidewater"};
        screens.expect(browse, rows);
        // Tapping a series tile must start SeriesDetailsActivity rather than a film's details.
        Screens.tap(Screens.fragmentView(browse, "BROWSE_FRAGMENT"), "Tidewater");
        assertEquals(SeriesDetailsActivity.class.getName(), screens.awaitStarted().getComponent().getClassName());

        // the rows' view made again (the fragment detached and attached): recently played comes back
        FragmentManager fm = browse.getSupportFragmentManager();
        Fragment rowsFragment = fm.findFragmentByTag("BROWSE_FRAGMENT");
        // commitNow applies each step at once, so the view is destroyed before it is created
        // again.
        fm.beginTransaction().detach(rowsFragment).commitNow();
        fm.beginTransaction().attach(rowsFragment).commitNow();
        // Waits out the same two seconds before recently played is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screens.expect(browse, rows);

        NavigationView drawer = browse.findViewById(R.id.nav_view);
        // Each drawer entry opens an asset grid titled with that entry; back returns to the browse
        // screen before the next entry is selected.
        Screens.select(drawer, "Drama");
        screens.expect(screens.follow(), "[Navigate up]", "Drama", "Night Shift", "Quiet Harbour");
        screens.back();
        Screens.select(drawer, "Series");
        Activity seriesGrid = screens.follow();
        screens.expect(seriesGrid, "[Navigate up]", "Series", "Tidewater");
        // a search from this grid comes as a new intent (singleTop) and lists the series it showed too
        screens.top().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tide"));
        screens.expect(seriesGrid, "[Navigate up]", "\"tide\" search results", "Tidewater");
        screens.back();
        // Entries with fixed titles are looked up through the app's own strings, so the test
        // follows whatever the resources say.
        Screens.select(drawer, browse.getString(R.string.recently_added_title));
        screens.expect(screens.follow(), "[Navigate up]", "Recently Added", "Tidewater", "Quiet Harbour");
        screens.back();
        Screens.select(drawer, browse.getString(R.string.recently_played_title));
        screens.expect(screens.follow(), "[Navigate up]", "Recently Played", "Night Shift");
        screens.back();
        Screens.select(drawer, "Most popular");
        screens.expect(screens.follow(), "[Navigate up]", "Most popular",
                "Night Shift", "Harbour Run", "Tidewater: Arrival", "Tidewater: Undertow", "Quiet Harbour");
        screens.back();
        Screens.select(drawer, browse.getString(R.string.promoted_title));
        Activity promoted = screens.follow();
        screens.expect(promoted, "[Navigate up]", "Promoted", "Staff Picks", "Tonight");
        // Cleared so the await below finds the reply to this tile's request.
        rule.events().clear();
        Screens.tapItem(promoted.findViewById(R.id.asset_grid_recycler), 0);
        Activity staffPicks = screens.follow();
        screens.top().pause().stop(); // away before the answers come
        // The answer arrives while the screen is stopped; after restart and resume, the screen
        // must still show the category's assets.
        rule.events().await(PromotedCategoriesRetrieved.class);
        screens.top().restart().resume();
        screens.expect(staffPicks, "[Navigate up]", "Staff Picks", "Quiet Harbour", "Harbour Run", "Tidewater");
        screens.back();
        screens.back();

        // the toolbar's search
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) browse.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        // Submitting the query starts the search results screen.
        search.setQuery("harbour", true);
        Activity results = screens.follow();
        screens.expect(results, "[Navigate up]", "\"harbour\" search results", "Harbour Run", "Quiet Harbour");
        // a tap on a result while the list is being cleared is ignored
        RecyclerView list = results.findViewById(R.id.asset_grid_recycler);
        // Laid out first so the first result has a view holder whose view can be clicked.
        Screens.layout(results);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        ((AssetSearchResultsAdapter) list.getAdapter()).clearAdapter();
        // The click comes after the adapter was cleared, so no activity may be started.
        first.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
