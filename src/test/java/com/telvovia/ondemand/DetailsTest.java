/*
 * Opens film and series details from category grids, checks what they show, and checks which
 * intents their buttons and links start. Screens follows the activities that get started, and
 * ServerRule provides the server and its events. Each test first registers device dev-101. Play
 * records written to the app's database before a screen opens decide its resume buttons. Buying is
 * checked three ways: the notice on a room-billed site, an in-app purchase left pending, and
 * episodes approved on the server before the series screen is opened again.
 */
package com.telvovia.ondemand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.api.service.purchase.event.StartTransactionSuccess;
import com.telvovia.api.service.purchase.event.TransactionManagerStatus;
import com.telvovia.ondemand.data.AssetPlayRecord;
import com.telvovia.ondemand.data.DatabaseHelper;
import com.telvovia.testutil.ServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The details of a film and of a series: what they show, where their links and buttons lead, buying. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    private Screens screens;

    @Before
    public void register() {
        rule.registerApp("dev-101");
        screens = new Screens(rule.events());
    }

    /** Opens a category's grid and taps one of its tiles. */
    private Activity open(int categoryId, String name, int tile) {
        // The grid is launched from a SettingsActivity so it has an activity to start from; the
        // category id, name and source select the grid.
        Activity from = screens.launch(SettingsActivity.class);
        AssetGridActivity.launchSearchWithCategoryId(from, categoryId, name, "on_demand");
        Activity grid = screens.follow();
        // Waits until the tile to tap is present, since the grid fills in only after the server
        // answers.
        screens.until(() -> Screens.items(grid.findViewById(R.id.asset_grid_recycler)).size() > tile, "the grid");
        Screens.tapItem(grid.findViewById(R.id.asset_grid_recycler), tile);
        return screens.follow();
    }

    /**
     * Stores a play record with a 6000000 ms duration and the given position; the details screens
     * build their resume buttons from these records.
     */
    private static void played(int assetId, long position) {
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getDao()
                .create(new AssetPlayRecord(assetId, 6000000, position, "M", System.currentTimeMillis(), "on_demand"));
    }

    /**
     * Clicks the button and returns the intent of the activity it starts.
     */
    private Intent press(Activity screen, int button) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the buttons' debounce
        screen.findViewById(button).performClick();
        return screens.awaitStarted();
    }

    @Test
    public void filmDetailsLinksAndRoomBilledPurchase() {
        Activity details = open(1, "Action", 0);
        screens.expect(details, "[Navigate up]", "Harbour Run", "Duration: 102 minutes", "Buy Now 6.95 for 2 days", "Watch Trailer",
                "A courier races the tide across the city.", "Director", "Lena Voss.", "Cast", "Mara Quill(Jo), Ted Okafor(Sam).",
                "More like Harbour Run", "Night Shift", "S1-E1 Tidewater: Arrival", "S1-E2 Tidewater: Undertow", "Quiet Harbour",
                "S2-E1 Tidewater: Low Water");
        // Classification M is shown with the m_rating_img drawable.
        assertEquals(R.drawable.m_rating_img,
                shadowOf(((ImageView) details.findViewById(R.id.classificationIcon)).getDrawable()).getCreatedFromResId());

        // The trailer button starts playback of the trailer file, typed as a trailer, not the
        // film.
        Intent trailer = press(details, R.id.trailerButton);
        assertEquals("trailer", trailer.getStringExtra("ASSET_TYPE"));
        assertEquals("trailers/101.m3u8", trailer.getStringExtra("URL"));

        // not bought, on a room-billed site: the purchase notice
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        details.findViewById(R.id.buyButton).performClick();
        // The notice is a fragment tagged PURCHASE; its texts are compared as a single string.
        screens.until(() -> Screens.fragmentView(details, "PURCHASE") != null, "the purchase notice");
        assertEquals("[Harbour Run, To buy this movie, please contact reception. It will be charged to Room 101., OK]",
                Screens.texts(Screens.fragmentView(details, "PURCHASE")).toString());

        // a cast link: the films of that person
        TextView cast = details.findViewById(R.id.cast_text);
        ((Spanned) cast.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(cast);
        screens.expect(screens.follow(), "[Navigate up]", "Mara Quill", "Harbour Run", "Quiet Harbour");
        screens.back();

        // recommendations: a film opens its details, an episode its series
        Screens.tap(details.findViewById(R.id.recommendations_container), "Night Shift");
        Activity other = screens.follow();
        // Waits for the second film's description so its details have loaded before one of its
        // recommendations is tapped.
        screens.until(() -> Screens.texts(other.getWindow().getDecorView()).contains("Two nurses, one long night."), "Night Shift");
        Screens.tap(other.findViewById(R.id.recommendations_container), "S1-E1 Tidewater: Arrival");
        Intent series = screens.awaitStarted();
        assertEquals(SeriesDetailsActivity.class.getName(), series.getComponent().getClassName());
        // The series itself travels as a serializable extra.
        assertEquals("Tidewater", ((com.telvovia.api.data.Series) series.getSerializableExtra("SERIES")).getName());
        // the screen still works with its own film
        assertEquals("trailers/102.m3u8", press(other, R.id.trailerButton).getStringExtra("URL"));
    }

    @Test
    public void freeFilmPlaysAndResumes() {
        // 600000 ms played, which the screen shows as Resume From 0:10:00.
        played(103, 600000);
        Activity details = open(2, "Drama", 1);
        screens.expect(details, "[Navigate up]", "Quiet Harbour", "Duration: 110 minutes", "Play", "Resume From 0:10:00", "Watch Trailer",
                "A lighthouse keeper's last season.", "Director", "Lena Voss.", "Cast", "Mara Quill(Ivy).",
                "More like Quiet Harbour", "Night Shift", "Harbour Run");
        // Resume passes the stored position to playback.
        assertEquals(600000L, press(details, R.id.resumeButton).getLongExtra("RESUME_POSITION", 0));
        // On a free film the buy button reads Play and starts the film file. Its RESUME_POSITION
        // is -1, unlike the resume button's stored position.
        Intent movie = press(details, R.id.buyButton);
        assertEquals("movies/103.m3u8", movie.getStringExtra("URL"));
        assertEquals(-1L, movie.getLongExtra("RESUME_POSITION", 0));
    }

    @Test
    public void inAppPurchaseEndsUnpaid() {
        rule.server().setChargeMode("in-app"); // the app takes it on the next registration
        rule.events().clear();
        // The CHECKIN_CHANGED broadcast is followed until FullRefreshRequired is posted; after
        // that the billing model must report in-app.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.telvovia.api.CHECKIN_CHANGED"));
        rule.events().await(com.telvovia.api.event.FullRefreshRequired.class);
        assertEquals("in-app", ODServiceManager.instance().getBillingModel().getChargeMode());
        Activity details = open(1, "Action", 0);
        // Waits for the price on the buy button, then past the debounce, before clicking.
        screens.until(() -> ((TextView) details.findViewById(R.id.buyButton)).getText().toString().startsWith("Buy Now"), "the price");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        details.findViewById(R.id.buyButton).performClick();
        // a transaction on the server and the billing flow, which the unpaid stand-in ends unpaid
        screens.until(() -> rule.server().transactionIds().size() == 1, "the transaction");
        rule.events().await(StartTransactionSuccess.class);
        // The transaction stays pending on the server, so the film still cannot be played and the
        // button still offers it for sale.
        assertEquals("pending", rule.server().transactionStatus(rule.server().transactionIds().get(0)));
        assertFalse(ODServiceManager.instance().getTransactionManager().canPlay(details, 101));
        assertEquals("Buy Now 6.95 for 2 days", ((TextView) details.findViewById(R.id.buyButton)).getText().toString());
    }

    @Test
    public void seriesSeasonsPlayAllAndResume() {
        // Before any purchase, the series screen offers neither Play All nor Resume.
        Activity series = open(3, "Series", 0);
        screens.expect(series, "[Navigate up]", "Tidewater", "4 Episodes and 2 Seasons", "A ferry town and its secrets, over two seasons.",
                "Season 1", "S1-E1 Tidewater: Arrival", "S1-E2 Tidewater: Undertow",
                "Season 2", "S2-E1 Tidewater: Low Water", "S2-E2 Tidewater: Slack Tide");
        screens.back();
        // the guest buys the episodes; one was half watched
        TransactionManager tm = ODServiceManager.instance().getTransactionManager();
        // Ids 201 to 204 are the four episodes. Each transaction is approved on the server as soon
        // as its start is reported.
        for (int episode = 201; episode <= 204; episode++) {
            rule.events().clear();
            tm.createTransaction(series, String.valueOf(episode), "asset");
            rule.server().approveTransaction(rule.events().await(StartTransactionSuccess.class).getTransactionId());
        }
        // Episode 202 stopped at 300000 ms, which makes it the one to resume.
        played(202, 300000);
        rule.events().clear();
        // The status event is awaited so the approved purchases are known before the series is
        // opened again.
        tm.updatePayments();
        rule.events().await(TransactionManagerStatus.class);
        // After back, the grid is the top screen again; its first tile reopens the series.
        Screens.tapItem(screens.top().get().findViewById(R.id.asset_grid_recycler), 0);
        series = screens.follow();
        screens.expect(series, "[Navigate up]", "Tidewater", "4 Episodes and 2 Seasons", "Play All", "Resume S1 E2",
                "A ferry town and its secrets, over two seasons.", "Season 1", "S1-E1 Tidewater: Arrival", "S1-E2 Tidewater: Undertow",
                "Season 2", "S2-E1 Tidewater: Low Water", "S2-E2 Tidewater: Slack Tide");
        Intent all = press(series, R.id.playAllButton);
        // Play All passes the four episode ids in season order.
        assertArrayEquals(new int[]{201, 202, 203, 204}, all.getIntArrayExtra("ASSET_ID_LIST"));
        Intent resume = press(series, R.id.resumeButton);
        // Resume starts at episode 202 at its stored position of 300000 ms.
        assertEquals(202, resume.getIntExtra("START_ASSET_ID", 0));
        assertEquals(300000L, resume.getLongExtra("RESUME_POSITION", 0));
    }
}
