/*
 * Checks LiveTvActivity against the rule's OdServer. setUp registers the device, opens the screen
 * and waits for three channel rows. Each row is read through Playback.item, which measures and
 * lays out the list first. play() clicks a row, opens the started PlaybackActivity with its
 * surface, and returns the next TV viewing the server records. The rent test goes from a locked
 * row through ChannelGroupRentActivity and a server-approved transaction, then back to the same
 * row unlocked and playing. The database helper is released before and after each test because
 * OpenHelperManager holds it statically.
 */
package com.telvovia.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Channel;
import com.telvovia.api.service.purchase.event.StartTransactionSuccess;
import com.telvovia.ondemand.data.ChannelGroupInfo;
import com.telvovia.testutil.EventLog;
import com.telvovia.testutil.ServerRule;
import com.telvovia.testutil.ShadowRetrofitPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import odserver.OdServer;

/**
 * Live TV: the site's channels, the locks of unrented channel groups, renting one, and playing channels.
 * Retrofit answers on the main thread, as on a device (the rent screen shows a toast on its answer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class)
public class LiveTvTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    private EventLog events;
    private OdServer server;
    /**
     * Kept as a controller so the rent test can stop, restart and resume the same screen.
     */
    private ActivityController<LiveTvActivity> liveTv;
    /**
     * Set in setUp from the started screen. Every row lookup goes through it.
     */
    private RecyclerView channels;

    @Before
    public void setUp() {
        // Released before registering, so no helper or play records carry over from an earlier
        // test.
        Playback.releaseDatabase();
        rule.registerApp("dev-101");
        events = rule.events();
        server = rule.server();
        // setup() runs the screen through create, start and resume.
        liveTv = Robolectric.buildActivity(LiveTvActivity.class).setup();
        channels = liveTv.get().findViewById(R.id.live_tv_channels);
        // The channels arrive from the server asynchronously, so poll until all three are bound.
        events.until(() -> channels.getAdapter().getItemCount() == 3, "the channels");
    }

    @After
    public void tearDown() {
        Playback.releaseDatabase();
    }

    /**
     * Lays the list out on every call, so the returned view is current for its position even after
     * the adapter changes.
     */
    private View channel(int position) {
        return Playback.item(channels, position);
    }

    /**
     * Only VISIBLE counts as locked; INVISIBLE and GONE both read as unlocked.
     */
    private boolean locked(int position) {
        return channel(position).findViewById(R.id.channel_locked_overlay).getVisibility() == View.VISIBLE;
    }

    /** Taps the channel and plays it; returns its first TV viewing update on the server. */
    private Map<String, String> play(int position) {
        // The click must start PlaybackActivity. Playback.started asserts this and takes the
        // intent off the queue.
        channel(position).performClick();
        Playback.open(Playback.started(liveTv.get(), PlaybackActivity.class));
        // Counted before waiting, so indexing at before returns the first update recorded after
        // this count.
        int before = server.tvViewings().size();
        events.until(() -> server.tvViewings().size() > before, "a TV viewing update");
        return server.tvViewings().get(before);
    }

    @Test
    public void listsTheChannelsWithLogosLocksUnrentedGroupsAndPlaysAFreeChannel() {
        // Rows are in channel-number order, so position i shows number i + 1.
        String[] names = {"Harbour News", "Coast FM", "Sports One"};
        for (int i = 0; i < 3; i++) {
            View item = channel(i);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.tv_channel_name)).getText().toString());
            assertEquals(String.valueOf(i + 1), ((TextView) item.findViewById(R.id.tv_channel_number)).getText().toString());
            // the logo view is given the channel's logo to load
            Object logoRequest = item.findViewById(R.id.iv_channel_logo).getTag(R.id.glide_custom_view_target_tag);
            // The request's string form carries its model URL; for example, i = 0 expects ch1.png.
            assertTrue(String.valueOf(logoRequest), String.valueOf(logoRequest).contains("[model=http://localhost/images/ch" + (i + 1) + ".png"));
        }
        // The lock can appear after the rows are bound, so wait for it before checking the free
        // channels.
        events.until(() -> locked(2), "the lock of the Sports group");
        assertFalse(locked(0));
        assertFalse(locked(1));

        Map<String, String> viewing = play(0);
        assertEquals("viewing", viewing.get("state"));
        // Positions 0, 1 and 2 map to channel ids 11, 12 and 13 in these tests.
        assertEquals("11", viewing.get("channelId"));
        // PlaybackActivity logs each URL it opens, so the log shows the channel's own address was
        // played.
        assertTrue(ShadowLog.getLogsForTag("PlaybackActivity").stream()
                .anyMatch(l -> l.msg.equals("openPlayback(): Opening PlaybackURL:\"udp://239.1.1.1:5000\"")));
    }

    @Test
    public void audioChannelWithAPlayListPlaysItsFirstEntry() {
        Map<String, String> viewing = play(1);   // Coast FM: http://localhost/radio/coast-fm.pls
        assertEquals("12", viewing.get("channelId"));
        // The .pls list is fetched, and the first entry in it is the URL that gets opened, not the
        // list's own URL.
        assertTrue(ShadowLog.getLogsForTag("PlaybackActivity").stream()
                .anyMatch(l -> l.msg.equals("openPlayback(): Opening PlaybackURL:\"http://localhost/radio/coast-fm-hi.aac\"")));

        // an m3u list with blank lines between its entries gives only the entries
        PlaylistController m3u = new PlaylistController();
        List<List<String>> got = new ArrayList<>();
        // The listener gets the parsed entries as one list.
        m3u.setOnCompleteListener(got::add);
        m3u.parse("#EXTM3U\n\nhttp://localhost/radio/a.aac\n\nhttp://localhost/radio/b.aac\n", false);
        // Parsing completes asynchronously, so wait for the listener to fire.
        events.until(() -> !got.isEmpty(), "the m3u entries");
        assertEquals(List.of("http://localhost/radio/a.aac", "http://localhost/radio/b.aac"), got.get(0));
    }

    @Test
    public void lockedChannelOpensTheRentScreenAndPlaysOnceTheGroupIsBought() {
        // The click has to land on a row that already shows the lock.
        events.until(() -> locked(2), "the lock of the Sports group");
        channel(2).performClick();
        Intent rentIntent = Playback.started(liveTv.get(), ChannelGroupRentActivity.class);
        @SuppressWarnings("unchecked")
        List<ChannelGroupInfo> offered = (List<ChannelGroupInfo>) rentIntent.getSerializableExtra("CHANNEL_GROUP_INFO");
        assertEquals(1, offered.size());
        assertEquals("Sports", offered.get(0).getName());
        // The live screen is stopped, as it would be behind the rent screen, so it can be
        // restarted later.
        liveTv.pause().stop();

        // Built from the very intent the live screen started.
        ActivityController<ChannelGroupRentActivity> rent = Robolectric.buildActivity(ChannelGroupRentActivity.class, rentIntent).setup();
        Button rentButton = rent.get().findViewById(R.id.btnRent);
        // The price loads after setup and is written into the button's label.
        events.until(() -> rentButton.getText().toString().contains("9.95"), "the price");
        RecyclerView groupChannels = rent.get().findViewById(R.id.channelList);
        assertEquals(1, groupChannels.getAdapter().getItemCount());

        // renting starts a transaction on the server; the billing stand-in never pays for it
        rentButton.performClick();
        // The server's transaction id comes with StartTransactionSuccess.
        int transaction = events.await(StartTransactionSuccess.class).getTransactionId();
        events.until(() -> "pending".equals(server.transactionStatus(transaction)), "the transaction");
        // While the transaction is pending, group 2 is still not playable.
        assertFalse(ODServiceManager.instance().getTransactionManager().canPlayTvChannelGroup(rent.get(), 2));

        // paid on the server's side: back on the rent screen the purchases are reloaded and it closes
        assertTrue(server.approveTransaction(transaction));
        rent.pause().resume();
        events.until(() -> rent.get().isFinishing(), "the rent screen to close");
        // The rent screen confirms the rental with a toast before it closes.
        assertEquals(rent.get().getString(R.string.channel_group_rented_success), ShadowToast.getTextOfLatestToast());
        rent.pause().stop().destroy();

        // Coming back, Live TV reloads its groups, and the lock on position 2 goes.
        liveTv.restart().start().resume();
        events.until(() -> !locked(2), "the Sports group to unlock");
        // The unlocked row now plays channel 13.
        assertEquals("13", play(2).get("channelId"));
    }
}
