/*
 * Test helper that drives the agent's background work under Robolectric. runUntil repeatedly
 * drains the started-service intents Robolectric has recorded, running each one in order. It then
 * idles the main Looper and polls the condition every 20 ms, failing after 15 s. eventIds reduces
 * the server's received events to their ids for containment checks.
 */
package com.lannebex.vdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import monserver.MonitorServer;

/**
 * Robolectric only records startService: this runs the agent's recorded service intents (as the
 * system would, one after the other) and the main Looper until a condition holds.
 */
public final class ServicePump {
    private ServicePump() {}

    /** The ids of the events the monitor server has received. */
    public static Set<Integer> eventIds(MonitorServer server) {
        Set<Integer> ids = new HashSet<>();
        for (MonitorServer.Event e : server.getEvents()) {
            ids.add(e.id);
        }
        return ids;
    }

    public static void runUntil(Application app, Callable<Boolean> condition) throws Exception {
        // 15 s of wall-clock time, because the HTTP server and worker threads run for real.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Intent intent;
            // Services may start further services, so every recorded intent is drained before the
            // Looper is idled.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                run(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Gives the real background threads time to progress before the next round.
            Thread.sleep(20);
        }
    }

    private static void run(Intent intent) throws Exception {
        // The service class comes from the intent's component name and must be an IntentService.
        Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentService service = Robolectric.buildService(cls, intent).create().get();
        // onHandleIntent is called through the concrete type; an intent for any other service is
        // created but not handled.
        if (service instanceof ProfileNetworkService) {
            ((ProfileNetworkService) service).onHandleIntent(intent);
        } else if (service instanceof EventNetworkService) {
            ((EventNetworkService) service).onHandleIntent(intent);
        } else if (service instanceof DebugNetworkService) {
            ((DebugNetworkService) service).onHandleIntent(intent);
        } else if (service instanceof MetadataNetworkService) {
            ((MetadataNetworkService) service).onHandleIntent(intent);
        }
    }
}
