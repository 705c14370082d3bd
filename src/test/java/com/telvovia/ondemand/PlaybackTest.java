package com.telvovia.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.telvovia.api.data.Asset;
import com.telvovia.testutil.EventLog;
import com.telvovia.testutil.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import odserver.OdServer;

/** Movies, trailers and episode play lists through PlaybackActivity and the player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    private EventLog events;
    private OdServer server;

    @Before
    public void setUp() {
        Playback.releaseDatabase();
        rule.registerApp("dev-101");
        events = rule.events();
        server = rule.server();
    }

    @After
    public void tearDown() {
        Playback.releaseDatabase();
    }

    private List<String> viewings(String field) {
        return server.viewings().stream().map(v -> v.get(field)).collect(Collectors.toList());
    }

    @Test
    public void playsAMovieFromDetailsAndResumesIt() {
        Asset quietHarbour = Playback.asset(events, 103);
        Intent details = new Intent().putExtra("ASSET", quietHarbour).putExtra("CATEGORY_GROUP", "on_demand");
        ActivityController<DetailsActivity> detailsScreen = Robolectric.buildActivity(DetailsActivity.class,
                details.setClassName("com.telvovia.ondemand", DetailsActivity.class.getName())).setup();
        Button play = detailsScreen.get().findViewById(R.id.buyButton);
        events.until(() -> play.getText().toString().equals(detailsScreen.get().getString(R.string.play)), "the play button");
        play.performClick();

        ActivityController<PlaybackActivity> player = Playback.open(Playback.started(detailsScreen.get(), PlaybackActivity.class));
        events.until(() -> server.viewings().size() == 1, "the playing update");
        Map<String, String> playing = server.viewings().get(0);
        assertEquals("playing", playing.get("state"));
        assertEquals("103", playing.get("assetId"));
        assertEquals("movie", playing.get("assetStream"));

        Playback.playFor(Duration.ofMinutes(12));
        player.pause().stop().destroy();
        assertEquals(12 * 60_000L, Playback.playRecord(103).getLastPosition());
    }
}
