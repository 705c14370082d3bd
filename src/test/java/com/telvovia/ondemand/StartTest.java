/*
 * Drives the start screens against the test server held by ServerRule, using Screens so that each
 * activity the app starts is launched in turn and the one below pauses and stops as on a device.
 * One test takes a "pms" site through code entry, a refused code, activation, re-registration and
 * checkout. Others check the authentication error pane and the 30-second network error pane with
 * its retry. The last checks the check-in and check-out intents that SettingsActivity sends to the
 * launcher's restart service as it resumes and pauses. The waits poll rule.events(), so each
 * Screens is built over that same log.
 */
package com.telvovia.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import com.telvovia.api.ODServiceManager;
import com.telvovia.api.event.DeviceActivationUpdate;
import com.telvovia.api.event.FullRefreshRequired;
import com.telvovia.ondemand.activation.ActivationActivity;
import com.telvovia.ondemand.activation.ActivationHelper;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start's routing by the site's mobile-devices mode, activation, and the end of a stay. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule,
     * server and event log.
     */
    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void pmsModeNeedsTheRoomCodeUntilTheStayEnds() {
        // The mode is set before the device is prepared and the start launched, so the first
        // routing already sees "pms" and leads to ActivationActivity.
        rule.server().setMobileDevicesMode("pms");
        rule.prepareDevice("phone-1");
        Screens screens = new Screens(rule.events());
        screens.launch(StartupActivity.class);
        ActivationActivity activation = screens.follow();
        // The code pane is looked up only after this wait, because findViewById gives null until
        // the pane exists.
        rule.events().until(() -> activation.findViewById(R.id.pinEntryEditText) != null, "the code pane");
        EditText code = activation.findViewById(R.id.pinEntryEditText);
        View activate = activation.findViewById(R.id.activateButton);

        // fewer than four characters: the button stays off and the keyboard action is refused
        code.setText("K7");
        // "K7" has two characters, fewer than the four the error text asks for.
        assertFalse(activate.isEnabled());
        // The keyboard's Done action goes through the field's editor-action handling, which sets
        // the error checked below instead of activating.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Pin must be 4 characters", code.getError().toString());

        // a wrong code
        code.setText("ZZZZ");
        activate.performClick();
        // Pausing and stopping the screen before DeviceActivationUpdate arrives means the refusal
        // is only looked for after the restart and resume, so the dialog must still appear for a
        // screen that was away when the answer came.
        screens.top().pause().stop(); // away before the answer comes
        rule.events().await(DeviceActivationUpdate.class);
        screens.top().restart().resume();
        rule.events().until(() -> ShadowDialog.getLatestDialog() != null, "the refusal");
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Activation Code Unrecognised",
                ((TextView) refusal.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        refusal.dismiss();

        // the room's code: home, activated until the stay's end
        code.setText("K7Q2");
        activate.performClick();
        // follow waits for the intent the activation screen starts, then pauses and stops that
        // screen and launches home on top of it.
        ODLaunchActivity home = screens.follow();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.activation).isEnabled()); // on "pms" sites
        // The server keeps this device's activation under the room's name.
        assertEquals("Room 101", rule.server().activation("phone-1"));
        // After the checkout below, the same call with 7 answers false, so it is the stay's end
        // that clears this.
        assertTrue(ActivationHelper.isActivated(activation, 7));

        // the phone re-registers, now in the room; activated, the start goes home
        rule.events().clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.telvovia.api.CHECKIN_CHANGED"));
        rule.events().await(FullRefreshRequired.class);
        // A second start is launched on top of home, which pauses and stops first, and it routes
        // straight to home now that the device is activated.
        screens.launch(StartupActivity.class);
        assertTrue(screens.follow() instanceof ODLaunchActivity);

        // the guest checks out: activation cleared, back to the start
        rule.server().endStay(12);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.telvovia.api.CHECKIN_CHANGED"));
        // awaitStarted takes the intent without launching it, so its target can be checked before
        // the launch below.
        Intent restart = screens.awaitStarted();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(ActivationHelper.isActivated(activation, 7));
        screens.launch(restart);
        // The relaunched start leads to activation again; only the started intent is checked,
        // nothing is launched.
        assertEquals(ActivationActivity.class.getName(), screens.awaitStarted().getComponent().getClassName());
    }

    @Test
    public void refusedDeviceSeesTheErrorPane() {
        // No mobile-devices mode is set here, and the server refuses this device.
        rule.prepareDevice("stranger-9");
        Screens screens = new Screens(rule.events());
        StartupActivity start = screens.launch(StartupActivity.class);
        screens.until(() -> start.findViewById(R.id.error_pane).getVisibility() == View.VISIBLE, "the error pane");
        // The service manager keeps the error state as well as the pane that shows it.
        assertTrue(ODServiceManager.instance().isInErrorState());
        assertEquals(start.getString(R.string.registration_error, "Authentication"),
                ((TextView) start.findViewById(R.id.error_description)).getText().toString());
    }

    @Test
    public void serverSilentFor30SecondsMeansTheNetworkErrorPaneWithRetry() {
        rule.prepareDevice("dev-101");
        Screens screens = new Screens(rule.events());
        StartupActivity start = screens.launch(StartupActivity.class);
        // 30 s pass on the device's clock before the server is found (its discovery alone takes 5 s)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        View pane = start.findViewById(R.id.error_pane);
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertEquals(start.getString(R.string.network_error), ((TextView) start.findViewById(R.id.error_description)).getText().toString());
        Button retry = start.findViewById(R.id.error_ok_button);
        assertEquals(start.getString(R.string.retry), retry.getText().toString());
        retry.performClick();
        // After the tap the pane is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, pane.getVisibility());
        // the server answers in the end: home
        assertEquals(ODLaunchActivity.class.getName(), screens.awaitStarted().getComponent().getClassName());
    }

    @Test
    public void checksInAndOutWithTheLaunchersRestartService() {
        Application app = RuntimeEnvironment.getApplication();
        // The activity is built directly rather than through Screens, because only the service
        // intents matter here.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Robolectric records started services in order, and getNextStartedService removes the
        // earliest one, so the first intent is the check-in sent while setup resumes the activity.
        Intent in = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("com.telvovia.swiftlauncher", "com.telvovia.restart.RestartService"), in.getComponent());
        assertEquals("APP_CHECK_IN", in.getAction());
        assertEquals(SettingsActivity.class.getName(), in.getStringExtra("ACTIVITY_NAME"));
        assertEquals("MEDIA", in.getStringExtra("APP_CATEGORY")); // the manifest's applicationCategory
        // Pausing alone is enough to send the check-out.
        settings.pause();
        Intent out = shadowOf(app).getNextStartedService();
        assertEquals(in.getComponent(), out.getComponent());
        assertEquals("APP_CHECK_OUT", out.getAction());
        assertEquals(SettingsActivity.class.getName(), out.getStringExtra("ACTIVITY_NAME"));

        // an application with no meta-data checks in without a category
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // The next resume checks in again, now finding no meta-data to read the category from.
        settings.resume();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals("APP_CHECK_IN", again.getAction());
        assertFalse(again.hasExtra("APP_CATEGORY"));
    }
}
