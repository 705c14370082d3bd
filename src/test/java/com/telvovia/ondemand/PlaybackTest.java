/*
 * Runs PlaybackActivity through the details screen, direct movie launches and episode play lists,
 * against the rule's OdServer, which records every viewing update it receives. Helpers render
 * those records as "state assetId assetStream" strings, wait for the nth update, and find the URL
 * opened in PlaybackActivity's log. Time moves only when Playback.playFor idles the main looper,
 * so positions, timeouts and the ends of sources are reached by chosen durations measured against
 * DURATION. Play records are read from the ORMLite database, whose helper is released around each
 * test so records do not carry between tests.
 */
package com.telvovia.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Streamer;
import com.telvovia.api.event.SendViewingUpdateFailure;
import com.telvovia.api.service.PlayingAlarmService;
import com.telvovia.ondemand.adapter.AssetRecyclerViewAdapter;
import com.telvovia.testutil.AppServices;
import com.telvovia.testutil.EventLog;
import com.telvovia.testutil.ServerRule;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import odserver.OdServer;

/**
 * Movies, trailers and episode play lists in PlaybackActivity through the player stand-in (every
 * source lasts 30 minutes), with the site server as the streamer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Milliseconds, the unit of positions, the seek bar and play records.
     */
    private static final long MINUTE = 60_000;
    /**
     * 30 minutes is 1,800,000 ms, the length of every source.
     */
    private static final long DURATION = 30 * MINUTE;

    @Rule
    public final ServerRule rule = new ServerRule();

    private EventLog events;
    private OdServer server;

    @Before
    public void setUp() {
        Playback.releaseDatabase();
        events = rule.events();
        server = rule.server();
    }

    @After
    public void tearDown() {
        Playback.releaseDatabase();
    }

    /**
     * Not done in setUp, so a test can set server features or streamers before the device
     * registers.
     */
    private void register() {
        rule.registerApp("dev-101");
    }

    /**
     * DetailsActivity reads the asset and its category group from these extras.
     */
    private ActivityController<DetailsActivity> details(Asset asset) {
        Intent intent = new Intent(Playback.app(), DetailsActivity.class)
                .putExtra("ASSET", asset).putExtra("CATEGORY_GROUP", "on_demand");
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup();
    }

    /** The player for a movie launched as the app's lists do. */
    private ActivityController<PlaybackActivity> movie(int assetId) {
        // launchMovie needs the Asset object, so its details are fetched from the server first.
        Asset asset = Playback.asset(events, assetId);
        return Playback.open(Playback.launch(host -> PlaybackActivity.launchMovie(host, asset, "on_demand", -1)));
    }

    /** The viewing updates the server took, as "state assetId assetStream". */
    private List<String> viewings() {
        // A missing field shows as "null" in the string.
        return server.viewings().stream().map(v -> v.get("state") + " " + v.get("assetId") + " " + v.get("assetStream"))
                .collect(Collectors.toList());
    }

    private Map<String, String> viewing(int index) {
        // Waits until index + 1 updates exist, so a call with index n also serves as a wait for
        // the nth update.
        events.until(() -> server.viewings().size() > index, "viewing update " + index);
        return server.viewings().get(index);
    }

    private static boolean opened(String url) {
        // An exact match, so a URL counts only when opened exactly as given.
        return ShadowLog.getLogsForTag("PlaybackActivity").stream()
                .anyMatch(l -> l.msg.equals("openPlayback(): Opening PlaybackURL:\"" + url + "\""));
    }

    /** The user drags the position bar to the position. */
    private static void seek(PlaybackActivity player, long position) {
        // The bar's progress is in milliseconds, like DURATION, which is its maximum.
        SeekBar bar = player.findViewById(R.id.playback_seek_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener calls around setProgress reproduce a user's drag, not a change made by
        // code.
        listener.onStartTrackingTouch(bar);
        bar.setProgress((int) position);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void playsAMovieFromDetailsPausesAndResumesIt() {
        register();
        ActivityController<DetailsActivity> details = details(Playback.asset(events, 103));
        Button play = details.get().findViewById(R.id.buyButton);
        // The label turns to Play only after the asset's state loads, so wait before clicking.
        events.until(() -> play.getText().toString().equals("Play"), "the play button");
        play.performClick();
        Intent intent = Playback.started(details.get(), PlaybackActivity.class);
        // The details screen is stopped, as it would be under the player, so it can be restarted
        // later.
        details.pause().stop();

        // the URL comes from the streamer that answers the cache check (the site server here)
        ActivityController<PlaybackActivity> player = Playback.open(intent);
        // The uuid of the first viewing, used to tell a continued viewing from a new one.
        String uuid = viewing(0).get("viewingUuid");
        assertTrue(opened("http://localhost:80/movies/103.m3u8"));
        assertEquals("Quiet Harbour", ((TextView) player.get().findViewById(R.id.playback_title)).getText().toString());

        // pausing stops the viewing, playing again starts a new one
        Playback.playFor(Duration.ofMinutes(12));
        View playPause = player.get().findViewById(R.id.playback_play_pause);
        playPause.performClick();
        // Pausing sends a stopped update under the same uuid.
        assertEquals(uuid, viewing(1).get("viewingUuid"));
        playPause.performClick();
        // Playing again opens a viewing under a new uuid.
        assertNotEquals(uuid, viewing(2).get("viewingUuid"));
        assertEquals(List.of("playing 103 movie", "stopped 103 movie", "playing 103 movie"), viewings());

        // leaving at 40% keeps the position; the details screen offers to resume from it
        player.pause().stop().destroy();
        long position = Playback.playRecord(103).getLastPosition();
        // The position is between 720,000 and 721,000 ms, since the looper idled 12 minutes.
        assertTrue(position >= 12 * MINUTE && position < 12 * MINUTE + 1000);
        details.restart().start().resume();
        Button resume = details.get().findViewById(R.id.resumeButton);
        events.until(() -> resume.getVisibility() == View.VISIBLE, "the resume button");
        // The resume label shows the saved position as h:mm:ss.
        assertEquals("Resume From 0:12:00", resume.getText().toString());
        resume.performClick();
        intent = Playback.started(details.get(), PlaybackActivity.class);
        player = Playback.open(intent);
        viewing(3);
        SeekBar bar = player.get().findViewById(R.id.playback_seek_bar);
        // The player starts at the saved position, within 1000 ms.
        assertEquals(position, bar.getProgress(), 1000);
        assertEquals(DURATION, bar.getMax());

        // played to the end: the viewing stops, the screen closes and the record goes
        Playback.playFor(Duration.ofMinutes(19));
        assertTrue(player.get().isFinishing());
        assertEquals("stopped", viewing(4).get("state"));
        player.pause().stop().destroy();
        // Reaching the end deletes the play record.
        assertNull(Playback.playRecord(103));
    }

    @Test
    public void trailerShowsPositionAndRecommendationsAndKeepsNoRecord() {
        register();
        ActivityController<DetailsActivity> details = details(Playback.asset(events, 103));
        details.get().findViewById(R.id.trailerButton).performClick();
        ActivityController<PlaybackActivity> player = Playback.open(Playback.started(details.get(), PlaybackActivity.class));
        assertEquals("playing", viewing(0).get("state"));
        assertTrue(opened("http://localhost:80/trailers/103.m3u8"));
        // Only one update, with the stream "trailer" rather than "movie".
        assertEquals(List.of("playing 103 trailer"), viewings());

        Playback.playFor(Duration.ofSeconds(90));
        SeekBar bar = player.get().findViewById(R.id.playback_seek_bar);
        // 90 s of looper time gives 90,000 to 91,000 ms of progress.
        assertTrue(bar.getProgress() >= 90_000 && bar.getProgress() <= 91_000);
        assertEquals("0:01:30", ((TextView) player.get().findViewById(R.id.playback_position)).getText().toString());

        // the recommendations for the asset; one opens its details (and plays it) while the controls show
        RecyclerView rows = player.get().findViewById(R.id.playback_recommendations);
        // One row of recommendations holds a nested list of two assets.
        events.until(() -> rows.getAdapter().getItemCount() == 1, "the recommendations");
        RecyclerView row = Playback.firstList(Playback.item(rows, 0));
        assertEquals(2, row.getAdapter().getItemCount());
        AssetRecyclerViewAdapter.ViewHolder first = (AssetRecyclerViewAdapter.ViewHolder) Playback.holder(row, 0);
        // The controls start hidden, and while they are, a tap on a recommendation starts nothing.
        assertEquals(View.INVISIBLE, player.get().findViewById(R.id.playback_controls).getVisibility());
        first.itemView.performClick();
        assertNull(shadowOf(player.get()).getNextStartedActivity());
        // Tapping the controls fragment's view shows the controls, so the next tap on the item
        // opens its details.
        player.get().getSupportFragmentManager().findFragmentById(R.id.playback_controls_fragment).getView().performClick();
        first.itemView.performClick();
        Intent next = Playback.started(player.get(), DetailsActivity.class);
        assertEquals(first.mItem.getId(), ((Asset) next.getSerializableExtra("ASSET")).getId());
        // The details screen is told to play the asset on arrival.
        assertTrue(next.getBooleanExtra("AUTO_PLAY", false));

        player.pause().stop().destroy();
        // A trailer leaves no play record.
        assertNull(Playback.playRecord(103));
    }

    @Test
    public void playRecordIsKeptFrom1To97PercentOnly() {
        register();
        ActivityController<PlaybackActivity> player = movie(103);
        viewing(0);
        // DURATION / 100 is 18,000 ms, or 1%; 17,000 ms is just below it.
        seek(player.get(), DURATION / 100 - 1000);  // 0%
        player.pause().stop();
        assertNull(Playback.playRecord(103));

        // Read before reopening, so the player object left behind can be checked after.
        VOCommonPlayer left = ReflectionHelpers.getField(player.get(), "m_sdkPlayer");
        Playback.reopen(player);   // on screen again, the player comes back at the position left
        // Each reopen reports a new viewing.
        viewing(1);
        assertEquals(VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZE, left.getPlayerState());   // the old one is let go
        seek(player.get(), DURATION / 100);         // 1%
        player.pause().stop();
        // 18,000 ms, exactly 1%, is kept, within 500 ms.
        assertEquals(DURATION / 100, Playback.playRecord(103).getLastPosition(), 500);

        Playback.reopen(player);
        viewing(2);
        // 1,762,200 ms, or 97.9%, is still kept.
        seek(player.get(), DURATION * 979 / 1000);  // 97.9%
        player.pause().stop();
        assertEquals(DURATION * 979 / 1000, Playback.playRecord(103).getLastPosition(), 500);

        Playback.reopen(player);
        viewing(3);
        // 1,764,000 ms, or 98%, deletes the record.
        seek(player.get(), DURATION * 98 / 100);    // 98%
        player.pause().stop();
        assertNull(Playback.playRecord(103));
    }

    @Test
    public void playsBoughtEpisodesInSeasonOrderWithTheNextEpisodeDialog() {
        register();
        // Only episodes 201 and 202 are bought.
        Playback.buy(server, events, "201", "asset");
        Playback.buy(server, events, "202", "asset");
        ActivityController<PlaybackActivity> player = Playback.open(Playback.launch(
                host -> PlaybackActivity.launchPlayList(host, new int[]{204, 202, 203, 201}, "on_demand", 2.95f)));
        viewing(0);
        TextView title = player.get().findViewById(R.id.playback_title);
        assertEquals("S1-E1 Tidewater: Arrival", title.getText().toString());

        // 30 minutes reaches the end of the first episode.
        Playback.playFor(Duration.ofMinutes(30));
        // leaving at the dialog and coming back neither reloads nor restarts the list
        player.pause().stop();
        Playback.reopen(player);
        // 11 more seconds before the dialog tagged DIALOG_FRAGMENT is read.
        Playback.playFor(Duration.ofSeconds(11));
        PlaybackNextMovieFragment dialog = (PlaybackNextMovieFragment) player.get().getSupportFragmentManager()
                .findFragmentByTag("DIALOG_FRAGMENT");
        assertEquals("Tidewater: Undertow", ((TextView) dialog.getView().findViewById(R.id.next_movie_name)).getText().toString());
        assertEquals("Tidewater", ((TextView) dialog.getView().findViewById(R.id.next_movie_series)).getText().toString());
        dialog.getView().findViewById(R.id.next_movie_play).performClick();
        // Index 1 is the stopped update for 201, so index 2 is 202 starting.
        viewing(2);
        assertEquals("S1-E2 Tidewater: Undertow", title.getText().toString());
        assertFalse(player.get().isFinishing());

        // the next one in order (S2-E1) is not bought: the player closes
        Playback.playFor(Duration.ofMinutes(30));
        assertTrue(player.get().isFinishing());
        viewing(3);
        // Four updates, none for 203 or 204.
        assertEquals(List.of("playing 201 movie", "stopped 201 movie", "playing 202 movie", "stopped 202 movie"), viewings());
    }

    @Test
    public void recreatedEpisodePlayerGoesOnWithItsEpisodeWhereItWas() {
        register();
        ActivityController<PlaybackActivity> player = episodes(201, 202, 203, 204);
        viewing(0);
        // The end of the first episode; its dialog then starts the second.
        Playback.playFor(Duration.ofMinutes(30));
        ((PlaybackNextMovieFragment) player.get().getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT"))
                .getView().findViewById(R.id.next_movie_play).performClick();
        viewing(2);
        // 10 minutes into the second episode, the position the new screen must keep.
        Playback.playFor(Duration.ofMinutes(10));

        // turned: a new screen from the saved state, given its surface before the looper runs on
        Bundle saved = new Bundle();
        // The state is saved into the bundle before the old screen is destroyed.
        player.pause().stop().saveInstanceState(saved).destroy();
        player = Robolectric.buildActivity(PlaybackActivity.class, player.getIntent())
                .create(saved).start().restoreInstanceState(saved).postCreate(saved).resume();
        Playback.surfaceCreated(player.get());
        viewing(3);
        assertEquals("playing 202 movie", viewings().get(3));
        assertEquals("S1-E2 Tidewater: Undertow", ((TextView) player.get().findViewById(R.id.playback_title)).getText().toString());
        // About 600,000 ms, within 1000.
        assertEquals(10 * MINUTE, ((SeekBar) player.get().findViewById(R.id.playback_seek_bar)).getProgress(), 1000);
    }

    @Test
    public void episodeListStartedByItsTimeoutIgnoresALateReply() {
        register();
        // 299 is no asset: no reply comes for it, so the list starts on its 10-second timeout
        episodes(201, 202, 299);
        // Replies for 201 and 202 only.
        events.until(() -> logged("handleAssetUpdate: ") >= 2, "the episodes");
        // 11 s passes the 10-second timeout, so the list starts without a reply for 299.
        Playback.playFor(Duration.ofSeconds(11));
        viewing(0);
        // A reply for 203 arrives after the list has started.
        Playback.asset(events, 203);
        events.until(() -> logged("handleAssetUpdate: ") >= 3, "the late reply");
        // The late reply is handled but does not start the list again.
        assertEquals(1, logged("doPlayAll: "));
    }

    @Test
    public void episodeListLeftBeforeItsTimeoutStartsWhenBackOnScreen() {
        register();
        ActivityController<PlaybackActivity> player = episodes(201, 202, 299);
        // The screen is left before the timeout runs out.
        player.pause().stop();
        Playback.playFor(Duration.ofSeconds(11));
        // Even after the timeout passes, a stopped screen does not start the list.
        assertEquals(0, logged("doPlayAll: "));
        // Counted now, since coming back brings fresh replies for the episodes.
        long replies = logged("handleAssetUpdate: ");
        Playback.reopen(player);
        events.until(() -> logged("handleAssetUpdate: ") >= replies + 2, "the episodes");
        Playback.playFor(Duration.ofSeconds(11));
        viewing(0);
        // The list starts with 201, the first of the ids given.
        assertEquals("playing 201 movie", viewings().get(0));
    }

    private ActivityController<PlaybackActivity> episodes(int... ids) {
        return Playback.open(Playback.launch(host -> PlaybackActivity.launchPlayList(host, ids, "on_demand", 0f)));
    }

    private static long logged(String message) {
        // Counts only exact matches of the message.
        return ShadowLog.getLogsForTag("PlaybackActivity").stream().filter(l -> l.msg.equals(message)).count();
    }

    @Test
    public void viewingStoppedByTheServerGoesOnAsANewViewing() {
        register();
        movie(103);
        String uuid = viewing(0).get("viewingUuid");
        // With the viewing stopped on the server, the next update under this uuid is rejected.
        server.stopViewing(uuid);

        // five minutes on, the playing alarm rings and the app reports again
        AlarmManager alarmManager = (AlarmManager) Playback.app().getSystemService(Context.ALARM_SERVICE);
        // Finds the alarm whose saved intent targets PlayingAlarmService.
        ScheduledAlarm alarm = shadowOf(alarmManager).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(PlayingAlarmService.class.getName()))
                .findFirst().get();
        // Runs the service with the alarm's intent; run must return true.
        assertTrue(AppServices.run(shadowOf(alarm.operation).getSavedIntent()));
        // The report under the stopped uuid fails with error code 400.
        assertEquals(uuid, events.await(SendViewingUpdateFailure.class, f -> f.getErrorCode() == 400).getUuid());
        Map<String, String> again = viewing(1);
        assertEquals("playing", again.get("state"));
        // The app goes on under a new uuid.
        assertNotEquals(uuid, again.get("viewingUuid"));
    }

    @Test
    public void streamingErrorShowsTheErrorPaneAndFailsOverToTheNextStreamer() throws Exception {
        int[] closedPorts = new int[2];
        for (int i = 0; i < 2; i++) {
            // Binding port 0 yields a free port. The socket closes on leaving try, so nothing
            // listens there.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPorts[i] = socket.getLocalPort();
            }
        }
        // the streamers answer the cache check (on the server's port) but not on their own ports
        server.setStreamers("localhost:" + closedPorts[0], "localhost:" + closedPorts[1]);
        register();
        ActivityController<PlaybackActivity> player = movie(103);
        View errorPane = player.get().findViewById(R.id.error_pane);
        events.until(() -> errorPane.getVisibility() == View.VISIBLE, "the error pane");
        assertFalse(player.get().findViewById(R.id.playback_play_pause).isEnabled());
        // After failing on both, the current streamer is the second.
        assertEquals("http://localhost:" + closedPorts[1] + "/x", Streamer.toURL(ODServiceManager.instance().getCurrentStreamer(), "x"));
        // No viewing is reported, since playback never began.
        assertTrue(server.viewings().isEmpty());

        player.get().findViewById(R.id.error_ok_button).performClick();
        // OK on the error pane closes the player.
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void onlyWellCachedStreamsPlayWhenTheSiteForbidsUncached() {
        // Set before registering, so the feature is in force from the start.
        server.setFeature("doNotPlayUncached", true);
        register();
        movie(102);   // 40% cached
        movie(101);   // fully cached; the cache checks run one after the other
        // Only one viewing comes, the one for 101.
        viewing(0);
        assertEquals("playing 101 movie", viewings().get(0));
        assertTrue(opened("http://localhost:80/movies/101.m3u8"));
        assertFalse(opened("http://localhost:80/movies/102.m3u8"));
        assertEquals(1, server.viewings().size());
    }
}
