package com.telvovia.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.telvovia.api.ODServiceManager;
import com.telvovia.api.event.ODServiceReady;
import com.telvovia.api.service.SwiftRegistrationService;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;

import odserver.OdServer;

/**
 * Starts the on-demand server replacement (stubs/odserver, data stubs/odserver/site.json) on port
 * 80 of this machine, where the app finds it (serverAddress = localhost, port 80), for one test,
 * with a fresh default EventBus and ODServiceManager and an {@link EventLog} of the bus.
 * {@link #registerApp} registers the app with it the way ODServiceManager.initialise does.
 */
public class ServerRule extends ExternalResource {

    public static final int PORT = 80;

    private OdServer server;
    private EventLog events;

    public OdServer server() {
        return server;
    }

    public EventLog events() {
        return events;
    }

    @Override
    protected void before() throws Throwable {
        resetSingletons();
        long deadline = System.currentTimeMillis() + 120_000;
        while (server == null) {
            try {
                server = OdServer.start(PORT);
            } catch (BindException e) {
                // another test run on this machine holds the port: wait for it
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("port " + PORT + " stays busy", e);
                }
                Thread.sleep(250);
            }
        }
        events = new EventLog();
        EventBus.getDefault().register(events);
    }

    @Override
    protected void after() {
        server.stop();
        resetSingletons();
    }

    /**
     * Makes this test's device the given id (ANDROID_ID, the device id of a phone), connects its
     * Wi-Fi, and lets bindService reach SwiftRegistrationService as on a device.
     */
    public void prepareDevice(String deviceId) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the name the app checks
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        AppServices.provideBound(SwiftRegistrationService.class);
    }

    /** Registers the device through ODServiceManager.initialise and waits for ODServiceReady. */
    public ODServiceManager registerApp(String deviceId) {
        prepareDevice(deviceId);
        ODServiceManager.instance().initialise(RuntimeEnvironment.getApplication(), true);
        events.await(ODServiceReady.class);
        return ODServiceManager.instance();
    }

    /** Static state outlives a Robolectric test: start each test with a new bus and manager. */
    private static void resetSingletons() {
        try {
            Field manager = ODServiceManager.class.getDeclaredField("_instance");
            manager.setAccessible(true);
            ODServiceManager old = (ODServiceManager) manager.get(null);
            if (old != null && old.getTransactionManager() != null) {
                old.getTransactionManager().destroy();
            }
            manager.set(null, null);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
