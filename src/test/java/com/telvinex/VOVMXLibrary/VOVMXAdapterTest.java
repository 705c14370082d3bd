/*
 * Tests the adapter that turns the player's analytics export packets into MonitorAgent calls. It
 * runs against an in-process MonitorServer that records what the agent sends. setUp starts that
 * server, gives the Robolectric application a fixed ANDROID_ID and initialises the MonitorAgent
 * singleton. It then points the adapter's static configuration at the server and initialises a
 * player. Tests reach private members by reflection to get past the licence check, and
 * ServicePump.runUntil drives the app until a condition holds.
 */
package com.telvinex.VOVMXLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.ServicePump;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import monserver.MonitorServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

// The libraries need no app: a plain Application hosts them.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VOVMXAdapterTest {
    private MonitorServer server;
    private Application app;
    private VOCommonPlayer player;

    @Before
    public void setUp() throws Exception {
        server = new MonitorServer(0).start();
        app = RuntimeEnvironment.getApplication();
        // The device id is written into secure settings before MonitorAgent.init runs on the next
        // line.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        MonitorAgent.getInstance().init(app);
        // The configuration is static, so every adapter shares it, and so does the test's own
        // login, which reads getAttributes from it.
        VOVMXAdapter.configuration.withMirimonUrl(server.getUrl()).withAppID("hoteltv").withUserID("room-102");
        player = new VOCommonPlayerImpl();
        VOOSMPInitParam param = new VOOSMPInitParam();
        param.setContext(app);
        player.init(VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER, param);
    }

    @After
    public void tearDown() {
        // Only the server is stopped; the MonitorAgent singleton carries over, which is why the
        // first test logs out before it ends.
        server.stop();
    }

    @Test
    public void analyticsPacketsOfASessionBecomeMonitorAgentCalls() throws Exception {
        VOVMXAdapter adapter = new VOVMXAdapter(app);
        // Behind the licence check: what enableVOVMXAdapter does once the licence allows it.
        MonitorAgent.getInstance().login(VOVMXAdapter.configuration.getAttributes());
        // Packets are fed only once the login manager reports a login, so they reach a logged-in
        // agent.
        ServicePump.runUntil(app, () -> MonitorAgent.getInstance().getLoginManager().isLoggedIn());
        // The listener lives in a private field, and its setPlayer and parseAnalyticsExport
        // methods are private, so all three are opened by reflection.
        Field f = VOVMXAdapter.class.getDeclaredField("mAnalyticsExportListener");
        f.setAccessible(true);
        Object listener = f.get(adapter);
        Method setPlayer = listener.getClass().getDeclaredMethod("setPlayer", VOCommonPlayer.class);
        setPlayer.setAccessible(true);
        // The listener is given the player before any packet is parsed.
        setPlayer.invoke(listener, player);
        Method parse = listener.getClass().getDeclaredMethod("parseAnalyticsExport", JSONArray.class);
        parse.setAccessible(true);

        // Every packet carries the same current timestamp.
        long ts = System.currentTimeMillis();
        // One whole session in order: open, start, a segment, resolution, bitrates, playing, a
        // pause and resume, a seek and resume, a dropped frame, an audio language, end, and
        // finally stop with cat 'end' at position 61000.
        parse.invoke(listener, new JSONArray("[{t:'open',ts:" + ts + ",uri:'http://localhost:1/movie.m3u8'},"
                + "{t:'start',ts:" + ts + "},{t:'segdle',ts:" + ts + "},{t:'vidres',ts:" + ts + ",w:1280,h:720},"
                + "{t:'sbr',ts:" + ts + ",vbr:2000000,abr:128000},{t:'playing',ts:" + ts + ",cat:'av'},"
                + "{t:'pause',ts:" + ts + ",ps:5000},{t:'playing',ts:" + ts + ",cat:'av',ps:5000},"
                + "{t:'seek',ts:" + ts + ",ps:6000,tps:60000},{t:'playing',ts:" + ts + ",cat:'av',ps:60000},"
                + "{t:'frdrp',ts:" + ts + "},{t:'audlang',ts:" + ts + ",lang:'fra'},"
                + "{t:'end',ts:" + ts + "},{t:'stop',ts:" + ts + ",ps:61000,cat:'end'}]"));

        // application status, vod server (the URL's host looked up), data started, vod started,
        // video/audio started, pause, resume, seek, language, stop
        ServicePump.runUntil(app, () -> ServicePump.eventIds(server).containsAll(Arrays.asList(24, 258, 141, 254, 127, 128, 369, 373, 376, 130, 252)));
        // Every recorded event with id 252 must carry 4 at index 3, matching the stop packet's cat
        // 'end'.
        for (MonitorServer.Event e : server.getEvents()) {
            if (e.id == 252) {
                assertEquals(4, e.d[3]); // END_OF_ASSET
            }
        }

        // The agent is a shared singleton, so the test waits until the server has received the
        // logout before finishing.
        MonitorAgent.getInstance().logout();
        ServicePump.runUntil(app, () -> !server.getReceived("logout").isEmpty());
    }

    @Test
    public void withoutTheAnalyticsLicenceTheAdapterStaysOff() throws Exception {
        VOVMXAdapter adapter = new VOVMXAdapter(app);
        // With no licence granted, enabling should never log in.
        adapter.enableVOVMXAdapter(player);
        // The sleep and a pump with an always-true condition give any background login time to
        // reach the server before the asserts run.
        Thread.sleep(200);
        ServicePump.runUntil(app, () -> true);
        assertTrue(server.getReceived("login").isEmpty());
        assertFalse(MonitorAgent.getInstance().getLoginManager().isLoggedIn());
    }

    @Test
    public void disableWithAPacketStillQueuedEnds() throws Exception {
        VOVMXAdapter adapter = new VOVMXAdapter(app);
        // Behind the licence check: enabled as enableVOVMXAdapter leaves it.
        field("isEnabled").set(null, true);
        field("mPlayer").set(adapter, player);
        Object listener = field("mAnalyticsExportListener").get(adapter);
        Method setPlayer = listener.getClass().getDeclaredMethod("setPlayer", VOCommonPlayer.class);
        setPlayer.setAccessible(true);
        setPlayer.invoke(listener, player);

        // the pool thread is busy, so the packet's runner waits while disable runs
        CountDownLatch busy = new CountDownLatch(1);
        ((ExecutorService) field("pool").get(adapter)).submit(() -> { busy.await(); return null; });
        ((VOOSMPAnalyticsExportListener) listener).onVOAnalyticsEvent();
        // Disable runs on its own daemon thread, so if it hangs the join below times out and the
        // JVM can still exit.
        Thread disable = new Thread(adapter::disableVOVMXAdapter);
        disable.setDaemon(true);
        disable.start();
        // This waits up to 500 × 10 ms = 5 s for the disable thread to block on the queued runner.
        for (int i = 0; i < 500 && disable.getState() != Thread.State.WAITING; i++) {   // for the runner
            Thread.sleep(10);
        }
        // Releasing the latch frees the pool thread, so the runner and then disable can finish;
        // the assert requires disable to end within 10 s.
        busy.countDown();
        disable.join(10_000);
        assertFalse(disable.isAlive());
    }

    /**
     * Looks up a private field of VOVMXAdapter and opens it; callers pass null to get or set a
     * static one.
     */
    private static Field field(String name) throws Exception {
        Field f = VOVMXAdapter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
