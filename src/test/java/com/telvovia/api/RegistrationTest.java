/*
 * Tests device registration against ServerRule's site server. It checks what the manager holds
 * after registering and how broadcasts make it reload changed config and streamers. It also covers
 * the broadcast for a room with no stay, cleanup after failed initialisation and the mock REST
 * service's raw replies. The last test shows an unknown device ending in an error state.
 */
package com.telvovia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.Gson;
import com.telvovia.api.data.Config;
import com.telvovia.api.data.DeviceRegistration;
import com.telvovia.api.event.APIAuthenticationError;
import com.telvovia.api.event.FullRefreshRequired;
import com.telvovia.api.service.OnDemandRestService;
import com.telvovia.api.service.mock.OnDemandRestServiceMock;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.mock.MockRetrofit;
import retrofit2.mock.NetworkBehavior;

/** Registration: Registrar binds SwiftRegistrationService, which registers with the site server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void registersAndFollowsServerChanges() {
        // Two streamers are served, so the later onStreamerError has another one to move to.
        rule.server().setStreamers("localhost:80", "streamer-2:80");
        ODServiceManager manager = rule.registerApp("dev-101");

        // the 1001 reply: host, port, location and config
        assertEquals("localhost", manager.getHost());
        assertEquals(80, manager.getPort());
        assertEquals("Room 101", manager.getLocation());
        assertEquals(7, manager.getSiteId());
        assertEquals("Harbour View Hotel", manager.getSiteName());
        assertEquals(3, manager.getApps().size());
        assertEquals("open", manager.getMobileDevicesPolicy().getMode());
        // (a refused device of another test may still be retrying in the background)
        Map<String, String> registration = rule.server().registrations().stream()
                .filter(r -> "dev-101".equals(r.get("id"))).findFirst().get();
        assertEquals("mobile", registration.get("deviceType"));

        // REGISTRATION_CHANGED -> ServerChangeReceiver -> ODServiceManager.onServerChanged
        rule.events().await(FullRefreshRequired.class);
        assertEquals("pms", manager.getBillingModel().getChargeMode());
        manager.onStreamerError(); // now on the second streamer

        // a check-in re-registers; the changed config (new ETag) is broadcast and applied
        rule.server().setMobileDevicesMode("activate");
        // Only one streamer is left, so after re-registering the current streamer is localhost
        // again.
        rule.server().setStreamers("localhost:80");
        // Clearing the log makes the next await wait for the refresh caused by this check-in, not
        // the earlier one.
        rule.events().clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.telvovia.api.CHECKIN_CHANGED"));
        rule.events().await(FullRefreshRequired.class);
        assertEquals("activate", manager.getMobileDevicesPolicy().getMode());
        assertEquals("localhost", manager.getCurrentStreamer().getHost());
    }

    @Test
    public void roomWithoutAStayHasNoActiveStay() {
        rule.registerApp("stb-102"); // Room 102, empty
        rule.events().await(FullRefreshRequired.class);
        // Robolectric records every broadcast sent, and the first REGISTRATION_CHANGED among them
        // is read.
        Intent changed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.telvovia.api.REGISTRATION_CHANGED".equals(i.getAction())).findFirst().get();
        assertEquals("Room 102", changed.getStringExtra("LOCATION"));
        // The default is true, so a false result proves the extra was sent as false.
        assertFalse(changed.getBooleanExtra("STAY_ACTIVE", true));
    }

    @Test
    public void failedRegistrationLeavesNothingRegisteredAfterRelease() {
        Application app = RuntimeEnvironment.getApplication();
        // Making the service unbindable makes binding it fail, so initialisation cannot register.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, "com.telvovia.api.service.SwiftRegistrationService"));
        ODServiceManager manager = ODServiceManager.instance();
        manager.initialise(app, true); // fails at once with code -1: no error state
        // Initialising twice checks that repeated failures do not leave extra receivers.
        manager.initialise(app, true);
        manager.release(app);
        // After release, no registered receiver may still listen for CHECKIN_CHANGED.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction("com.telvovia.api.CHECKIN_CHANGED"));
        }
    }

    @Test
    public void mockServiceAnswersRegistrationAndConfigAsRawBodies() throws IOException {
        // Zero delay and zero failures make every mock call answer at once and succeed.
        NetworkBehavior behavior = NetworkBehavior.create();
        behavior.setDelay(0, TimeUnit.MILLISECONDS);
        behavior.setFailurePercent(0);
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://localhost/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        OnDemandRestService mock = new OnDemandRestServiceMock(RuntimeEnvironment.getApplication(),
                new MockRetrofit.Builder(retrofit).networkBehavior(behavior).build().create(OnDemandRestService.class));
        Gson gson = new Gson();
        // The mock returns raw ResponseBody objects, so the test parses them with Gson itself.
        ResponseBody registration = mock.registerDevice("dev-1", "mobile", "", null, null, null, null).execute().body();
        assertEquals(1234, gson.fromJson(registration.string(), DeviceRegistration.class).getSite());
        ResponseBody config = mock.getSiteConfig(1234).execute().body();
        assertEquals("Mock Hotel", gson.fromJson(config.string(), Config.class).getName());
    }

    @Test
    public void unknownDeviceIsRefused() {
        // The device is only prepared, not registered, so the server does not know it.
        rule.prepareDevice("stranger-9");
        ODServiceManager.instance().initialise(RuntimeEnvironment.getApplication(), true);

        assertEquals("Authentication", rule.events().await(APIAuthenticationError.class).getMessage());
        assertTrue(ODServiceManager.instance().isInErrorState());
        // A refused device ends in the error state and is not counted as initialised.
        assertFalse(ODServiceManager.instance().isInitalised());
    }
}
