package com.telvovia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telvovia.api.event.APIAuthenticationError;
import com.telvovia.api.event.FullRefreshRequired;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Registration: Registrar binds SwiftRegistrationService, which registers with the site server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void registersAndFollowsServerChanges() {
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

        // a check-in re-registers; the changed config (new ETag) is broadcast and applied
        rule.server().setMobileDevicesMode("activate");
        rule.events().clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.telvovia.api.CHECKIN_CHANGED"));
        rule.events().await(FullRefreshRequired.class);
        assertEquals("activate", manager.getMobileDevicesPolicy().getMode());
    }

    @Test
    public void unknownDeviceIsRefused() {
        rule.prepareDevice("stranger-9");
        ODServiceManager.instance().initialise(RuntimeEnvironment.getApplication(), true);

        assertEquals("Authentication", rule.events().await(APIAuthenticationError.class).getMessage());
        assertTrue(ODServiceManager.instance().isInErrorState());
        assertFalse(ODServiceManager.instance().isInitalised());
    }
}
