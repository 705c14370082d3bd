/*
 * Robolectric tests of the monitoring agent against a MonitorServer started on a free local port
 * for each test. They cover a full login, playback-event, upload, debug and logout cycle, plus
 * severity filtering of events and the failed-login path. They also cover stream handles with time
 * offsets, configuration parsing, metadata XML escaping and the headset checks. Background work is
 * driven by ServicePump.runUntil, which runs the recorded service intents and the main Looper
 * until a condition holds or 15 s pass.
 */
package com.lannebex.vdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.lannebex.vdc.Monitor.LoginAttribute;
import com.lannebex.vdc.Monitor.Status;

import monserver.MonitorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

// The libraries need no app: a plain Application hosts them.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitorAgentTest {
    private MonitorServer server;
    private Application app;
    /**
     * One agent instance serves every test; setUp calls init on it again each time.
     */
    private final MonitorAgent agent = MonitorAgent.getInstance();

    @Before
    public void setUp() throws Exception {
        server = new MonitorServer(0).start();
        app = RuntimeEnvironment.getApplication();
        // Gives the device an ID, so the login upload can be checked for uid "device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        agent.init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginSessionUploadMetadataDebugAndLogout() throws Exception {
        Map<LoginAttribute, Object> login = new HashMap<>();
        login.put(LoginAttribute.MIRIMON_URL, server.getUrl());
        login.put(LoginAttribute.MDS_SERVER, server.getUrl());
        login.put(LoginAttribute.APP_ID, "hoteltv");
        login.put(LoginAttribute.USER_ID, "room-101");
        login.put(LoginAttribute.GD_OPERATOR_CODE, "42");
        assertEquals(Status.OK, agent.login(login));
        // login only queues the work and returns OK, so the test pumps services until the agent
        // reports it is logged in.
        ServicePump.runUntil(app, () -> agent.getLoginManager().isLoggedIn());
        // the config the server returned is applied
        assertEquals(server.getUrl() + "debug", agent.getCurrentConfig().get("debug_server"));
        assertEquals("1", agent.getCurrentConfig().get("configuration_version"));
        assertEquals("false", agent.getCurrentConfig().get("location_active"));

        // One handle ties all the following calls to one stream. The last argument of each call is
        // how long ago the event happened, in milliseconds, and 0 means now.
        int h = agent.getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK);
        assertEquals(Status.OK, agent.playbackRequestWithStreamHandle(Monitor.IdentifiedType.REFERENCE, "asset-77", h,
                Monitor.DeliveryType.STREAM, Monitor.MediaType.ON_DEMAND, Monitor.StreamType.AUDIO_VIDEO,
                Monitor.StartCause.APP_USER_INPUT, null, "hls", null,
                Collections.singletonMap("programme_label", "Casablanca"), 0));
        assertEquals(Status.OK, agent.dataLoadStartingWithStreamHandle(Monitor.IdentifiedType.REFERENCE, "asset-77", h,
                Monitor.MediaType.ON_DEMAND, "segment-1", null, 0));
        assertEquals(Status.OK, agent.dataLoadCompleteWithStreamHandle(h, 0));
        assertEquals(Status.OK, agent.contentReadyToPlayWithStreamHandle(h, 0, 0));
        assertEquals(Status.OK, agent.playbackStartedVideoWithStreamHandle(h, 0, 1280, 720, 0));
        assertEquals(Status.OK, agent.playbackStartedAudioWithStreamHandle(h, 0, "en", 0));
        assertEquals(Status.OK, agent.playbackProgressWithStreamHandle(h, 5000, 30, true, 128, 128, 2000, 2000,
                Monitor.StreamType.AUDIO_VIDEO, 25, 25));
        assertEquals(Status.OK, agent.playbackPausedWithStreamHandle(h, 6000, 0));
        assertEquals(Status.OK, agent.playbackResumedWithStreamHandle(h, 6000, 0));
        assertEquals(Status.OK, agent.playbackSeekWithStreamHandle(h, 60000, 0));
        assertEquals(Status.OK, agent.playbackErrorReportWithStreamHandle(h, 3, Monitor.StreamType.VIDEO,
                Monitor.PlaybackErrorType.FRAME_ERROR, 1));
        assertEquals(Status.OK, agent.playbackStoppedWithStreamHandle(h, 61000, Monitor.EndCause.TERMINATED_BY_USER, 0));

        // queued, stored and uploaded: config loaded (82), software version (377), vod start /
        // started / pause / resume / seek / stop
        ServicePump.runUntil(app, () -> ServicePump.eventIds(server).containsAll(java.util.Arrays.asList(82, 377, 251, 254, 369, 373, 376, 252)));
        // An empty local store means every queued event was uploaded. Event 83 must not be among
        // those the server received.
        ServicePump.runUntil(app, () -> DatabaseManager.getInstance().getEvents(10).isEmpty());
        assertFalse(ServicePump.eventIds(server).contains(83));
        // The metadata upload goes to a path built from the APP_ID, "hoteltv", and a numbered vods
        // file.
        assertTrue(server.getReceived("metadata").get(0).path.matches("/put/hoteltv/vods-\\d+\\.xml"));
        assertTrue(server.getReceived("metadata").get(0).body.contains("<programme_label>Casablanca</programme_label>"));
        // the debug lines name the API method called (not the caller's caller)
        boolean named = false;
        for (MonitorServer.Received r : server.getReceived("debug")) {
            // OR-ing means the test passes if any debug line names the method.
            named |= r.fields.get("message").startsWith("VDC_API CALL: playback_stopped_with_stream_handle [");
        }
        assertTrue(named);
        assertEquals("device-1", server.getReceived("login").get(0).fields.get("uid"));

        // a second login, without the optional URL, first logs out of the server in use, even
        // when the login thread is busy until login() has returned
        login.remove(LoginAttribute.MIRIMON_URL);
        Looper loginLooper = null;
        // Finds the login thread's Looper by its thread name. If several match, the last one wins,
        // and none would leave it null and fail at pause.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            loginLooper = "HandlerThread".equals(l.getThread().getName()) ? l : loginLooper;
        }
        // With the login thread held, the second login's work can only run after login() has
        // returned; unPause then releases it.
        shadowOf(loginLooper).pause();
        assertEquals(Status.OK, agent.login(login));
        shadowOf(loginLooper).unPause();
        // One logout upload before the agent is logged in again shows that the relogin first left
        // the old session.
        ServicePump.runUntil(app, () -> server.getReceived("logout").size() == 1 && agent.getLoginManager().isLoggedIn());

        assertEquals(Status.OK, agent.logout());
        // The explicit logout makes the second logout upload.
        ServicePump.runUntil(app, () -> server.getReceived("logout").size() == 2);
        assertFalse(agent.getLoginManager().isLoggedIn());
    }

    @Test
    public void eventUploadStatusIsReadFromTheReply() {
        assertEquals("success", XmlParser.parseEventSendResponse("<mirimon status=\"success\" version=\"1\"/>").status);
        // A reply without a status attribute is read as "failure".
        assertEquals("failure", XmlParser.parseEventSendResponse("<mirimon version=\"1\"/>").status);
    }

    @Test
    public void eventsAboveTheGroupSeverityAreDroppedAndTheQueueTakesTheNull() {
        Configuration config = new Configuration();
        // Allows events up to NOTICE severity; less severe ones are dropped.
        config.set("session_severity", Monitor.Severity.NOTICE.getId());
        // vod_start (NOTICE) passes, video_started (INFO) is less severe than allowed
        assertEquals("vod_start", EventsFactory.create(app, config, 251, 0, null, null).getName());
        SendEvent dropped = EventsFactory.create(app, config, 127, 0, null, null);
        assertNull(dropped);
        // Adding a null to the queue must not throw; the test passes as long as nothing is thrown.
        EventQueue.getInstance().add(dropped);
    }

    @Test
    public void aFailedFirstLoginEndsLoggedOut() throws Exception {
        // the stand-in answers this path with a bare Success and no config, so the login fails
        Map<LoginAttribute, Object> login = new HashMap<>();
        // The server answers this path with a success but no config, so the login cannot complete.
        login.put(LoginAttribute.MIRIMON_URL, server.getUrl() + "debug-none/");
        login.put(LoginAttribute.APP_ID, "hoteltv");
        assertEquals(Status.OK, agent.login(login));
        // Waits until a debug line has been uploaded and the login attempt is over.
        ServicePump.runUntil(app, () -> !server.getReceived("debug").isEmpty() && !agent.getLoginManager().isLoginInProgress());
        assertFalse(agent.getLoginManager().isLoggedIn());
    }

    @Test
    public void streamHandlesLoadsAndPausesWithOffsets() {
        int a = agent.getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK);
        int b = agent.getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK);
        int c = agent.getStreamHandle(Monitor.StreamFunction.DOWNLOAD_ONLY);
        // All three handles are distinct, whatever their stream function.
        assertEquals(3, new HashSet<>(Arrays.asList(a, b, c)).size());
        // a load without a playback request is refused and leaves nothing to complete
        assertEquals(Status.ERROR, agent.dataLoadStartingWithStreamHandle(Monitor.IdentifiedType.REFERENCE, "channel-9", c,
                Monitor.MediaType.LINEAR_CHANNEL, "rec-1", null, 0));
        // Completing the refused load fails too.
        assertEquals(Status.ERROR, agent.dataLoadCompleteWithStreamHandle(c, 0));
        // Only handle a is used from here on.
        agent.freeStreamHandle(b);
        agent.freeStreamHandle(c);

        // started 20 s back, paused 10 s back, stopped 5 s back while paused: 10 s played
        assertEquals(Status.OK, agent.playbackRequestWithStreamHandle(Monitor.IdentifiedType.REFERENCE, "asset-5", a,
                Monitor.DeliveryType.STREAM, Monitor.MediaType.ON_DEMAND, Monitor.StreamType.VIDEO,
                Monitor.StartCause.APP_USER_INPUT, null, "hls", null, null, 20000));
        assertEquals(Status.OK, agent.playbackStartedVideoWithStreamHandle(a, 0, 1280, 720, 20000));
        assertEquals(Status.OK, agent.playbackPausedWithStreamHandle(a, 10000, 10000));
        assertEquals(Status.OK, agent.playbackStoppedWithStreamHandle(a, 10000, Monitor.EndCause.TERMINATED_BY_USER, 5000));
        long played = -1;
        for (DatabaseManager.StoredEvent e : DatabaseManager.getInstance().getEvents(1000)) {
            // Keeps d[0] of the last stored event 252, the stop event, which the test reads as the
            // played seconds.
            played = e.eventId == 252 ? e.d[0] : played;
        }
        // Played from 20 s back to the pause 10 s back, i.e. 20000 − 10000 = 10000 ms. The paused
        // stretch up to the stop 5 s back does not count, so 10.
        assertEquals(10, played);
    }

    @Test
    public void configurationAndRepliesKeepEmptyElementsEmpty() {
        Configuration config = new Configuration();
        // Preset so the test can show that the empty <limit> element leaves it unchanged.
        config.set("limit_value", 100L);
        assertTrue(config.parseConfig("<configuration>\n<comms>10000</comms>\n<key id=\"3\"/>\n<limit id=\"x\"></limit>\n"
                + "<direct active=\"yes\"/>\n</configuration>", false, null));
        // The empty key element gives a key of sixteen zeros, and the empty direct element gives
        // an empty code list.
        assertEquals("0000000000000000", config.get("key_value"));
        assertEquals("100", config.get("limit_value"));
        assertEquals("", config.get("direct_event_code_list"));

        // metadata values are escaped, and PVR gets a whole channels document
        Map<String, String> vod = new HashMap<>();
        vod.put("external_programme_ref", "ref-1");
        // The ampersand and angle brackets must come out as entities in the XML.
        vod.put("programme_label", "Tom & Jerry <1>");
        assertTrue(XmlHelper.hashtableToXmlString(config, vod, Monitor.MediaType.ON_DEMAND, Monitor.IdentifiedType.REFERENCE)
                .contains("<programme_label>Tom &amp; Jerry &lt;1&gt;</programme_label>"));
        // PVR metadata is written as a whole channels document, closed by channel_group and
        // channels.
        assertTrue(XmlHelper.hashtableToXmlString(config, Collections.singletonMap("external_channel_ref", "c1"),
                Monitor.MediaType.PVR, Monitor.IdentifiedType.REFERENCE).endsWith("</channel_group></channels>"));
    }

    @Test
    public void headsetChecksLookAtTheOutputDeviceTypes() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // Robolectric's AudioManager shadow sets the output devices; a built-in speaker alone is
        // not a wired headset.
        shadowOf(audio).setOutputDevices(Collections.singletonList(speaker));
        assertFalse(VolumeUtils.isWiredHeadsetOn(audio));
        shadowOf(audio).setOutputDevices(Arrays.asList(speaker,
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        // Adding an A2DP output is enough for the Bluetooth check, even with the speaker still
        // listed.
        assertTrue(VolumeUtils.isBluetoothA2dpOn(audio));
    }
}
