/*
 * Drives the home screen through the Screens helper against the rule's server. It starts at
 * StartupActivity, follows to ODLaunchActivity and checks the grid, the locked items, the plan
 * notice, Live TV passing the paywall, and the drawer. Later steps rely on the state the earlier
 * ones leave. The plan is bought and approved only after the locked checks, and the screen is then
 * cycled so the grid is built again from the new purchases.
 */
package com.telvovia.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.api.service.purchase.event.StartTransactionSuccess;
import com.telvovia.api.service.purchase.event.TransactionManagerStatus;
import com.telvovia.ondemand.parentalcontrols.ParentalControlActivity;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The home screen: the site's applications behind the paywall, and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void applicationsPaywallAndDrawer() {
        // Must run before the launch, since StartupActivity starts on the device prepared here.
        rule.prepareDevice("dev-101");
        Screens screens = new Screens(rule.events());
        screens.launch(StartupActivity.class);
        ODLaunchActivity home = screens.follow(); // the site's mode is "open"
        // "Locked" follows Movies and Kids but not Live TV, so the order of this list pins which
        // items carry the lock.
        screens.expect(home, "Harbour View Hotel", "[Open navigation drawer]", "[Movies]", "Locked", "[Kids]", "Locked", "[Live TV]");
        RecyclerView grid = (RecyclerView) Screens.fragmentView(home, "OD_FRAGMENT");
        // a row bound again as the grid scrolls keeps one layout listener
        ODItemRecyclerViewAdapter adapter = (ODItemRecyclerViewAdapter) grid.getAdapter();
        // Builds a row of view type 0 outside the grid's own layout, so it can be bound twice by
        // hand.
        ODItemRecyclerViewAdapter.ViewHolder row = adapter.createViewHolder(grid, 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        // Reads the View's private ListenerInfo by reflection. One listener after two binds shows
        // the second bind did not add another.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(row.mAppImage, "mListenerInfo"), "mOnLayoutChangeListeners")).size());

        // a locked application: the plan notice, billed to the room
        Screens.tapItem(grid, 0);
        // The notice arrives asynchronously, so poll until a fragment tagged PURCHASE exists.
        screens.until(() -> Screens.fragmentView(home, "PURCHASE") != null, "the plan notice");
        assertEquals("[This service needs a plan. Please contact reception to add one; it will be charged to Room 101., OK]",
                Screens.texts(Screens.fragmentView(home, "PURCHASE")).toString());
        Screens.fragmentView(home, "PURCHASE").findViewById(R.id.purchaseButton).performClick();

        // Live TV is left out of the paywall
        Screens.tapItem(grid, 2);
        // awaitStarted gives the intent of the next started activity. Position 2 starts
        // LiveTvActivity directly, with no PURCHASE fragment first.
        assertEquals(LiveTvActivity.class.getName(), screens.awaitStarted().getComponent().getClassName());

        // the drawer: settings and parental controls; activation only on "pms" sites
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Disabled here because the site's mode is "open", not "pms".
        assertFalse(drawer.getMenu().findItem(R.id.activation).isEnabled());
        assertFalse(drawer.getMenu().findItem(R.id.recently_played_menu).isVisible());
        Screens.select(drawer, "Settings");
        // follow() takes the settings screen the selection just started.
        screens.expect(screens.follow(), "Site", "Harbour View Hotel", "Room", "Room 101", "Version", "1.0", "Settings", "[Navigate up]");
        // Back to home, so the drawer can be used again.
        screens.back();
        Screens.select(drawer, "Parental Controls");
        Intent parental = screens.awaitStarted();
        assertEquals(ParentalControlActivity.class.getName(), parental.getComponent().getClassName());

        // once the room has a plan the lock goes and the application opens
        TransactionManager tm = ODServiceManager.instance().getTransactionManager();
        // Item "1" of type "paywall" is the room's plan. The server approves it using the id from
        // StartTransactionSuccess.
        tm.createTransaction(home, "1", "paywall");
        rule.server().approveTransaction(rule.events().await(StartTransactionSuccess.class).getTransactionId());
        // Cleared so the await below matches only a status posted after updatePayments.
        rule.events().clear();
        tm.updatePayments();
        rule.events().await(TransactionManagerStatus.class);
        // The grid drops the locks only once the screen goes through restart and resume.
        screens.top().pause().stop().restart().resume();
        screens.expect(home, "Harbour View Hotel", "[Open navigation drawer]", "[Movies]", "[Kids]", "[Live TV]");
        // The grid is looked up again rather than reusing the earlier reference.
        Screens.tapItem((RecyclerView) Screens.fragmentView(home, "OD_FRAGMENT"), 0);
        ODBrowseActivity browse = screens.follow();
        // With the plan, item 0 opens ODBrowseActivity titled Movies instead of the notice.
        assertEquals("Movies", browse.getTitle().toString());
    }
}
