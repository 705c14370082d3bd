/*
 * Decides where the app goes on launch by waiting for the on-demand service to be ready and then
 * opening either the main launch screen or the activation screen. Each resume checks the service
 * state. An errored service shows the error pane, an uninitialised one is started and the
 * ODServiceReady event from the bus is awaited, and a service that is already ready is routed at
 * once. A 30 s timer posted in onCreate shows a network error pane with a retry button if nothing
 * has happened by then. Authentication errors arriving on the bus show a pane whose button closes
 * the activity. Bus events are only received between onStart/onResume and onPause.
 */
package com.telvovia.ondemand;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.MobileDevices;
import com.telvovia.api.event.APIAuthenticationError;
import com.telvovia.api.event.ODServiceReady;
import com.telvovia.ondemand.activation.ActivationActivity;
import com.telvovia.ondemand.activation.ActivationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StartupActivity extends AppCompatActivity {
    /**
     * Default process-wide bus; it carries the ODServiceReady and APIAuthenticationError events
     * handled below.
     */
    private EventBus mBus = EventBus.getDefault();
    /**
     * Created in onCreate on the main thread, so timeoutRunnable runs there too and may touch
     * views.
     */
    Handler timeoutHandler;
    /**
     * Fires 30 s after being posted. It shows the network error pane only if the service has still
     * not initialised by then and shows no error of its own.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ODServiceManager.instance().isInitalised() && !ODServiceManager.instance().isInErrorState()) {
                networkErrorPane();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        timeoutHandler = new Handler();
        // 30000 ms is 30 s; the retry button in networkErrorPane posts the same runnable again for
        // another 30 s wait.
        timeoutHandler.postDelayed(timeoutRunnable, 30000);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and again in onResume if needed: onPause unregisters, and a resume that
        // follows a pause without a stop does not pass through onStart.
        mBus.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus throws when a subscriber registers twice, and the first resume follows onStart,
        // which already registered.
        if (!mBus.isRegistered(this)) {
            mBus.register(this);
        }

        // The error check comes first so a failed service is reported instead of being initialised
        // again; a service that is already ready is routed directly because its ready event may
        // have been posted while this screen was unregistered.
        if (ODServiceManager.instance().isInErrorState()) {
            showErrorPane(ODServiceManager.instance().getErrorMsg());
        } else if (!ODServiceManager.instance().isInitalised()) {
            // The application context is passed so the service is not tied to this activity.
            ODServiceManager.instance().initialise(getApplication(), true);
        } else {
            // A null event is fine because handleODServiceReady uses the event only in its log
            // line.
            handleODServiceReady(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events posted while paused are missed; onResume re-reads the service state to catch up.
        mBus.unregister(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only an errored service is released on stop; an initialising or initialised one is left
        // running.
        if (ODServiceManager.instance().isInErrorState()) {
            ODServiceManager.instance().release(getApplication());
        }
    }

    @Override
    protected void onDestroy() {
        // Pending timeout is dropped so it cannot show a pane on a destroyed activity.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_mobile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares its text view and button with networkErrorPane; each call replaces the button's
     * listener, so the last pane shown decides what the button does.
     */
    private void showErrorPane(String errorMsg) {
        TextView errorText = findViewById(R.id.error_description);
        // The message is inserted into the registration_error template through its format
        // argument.
        errorText.setText(String.format(getString(R.string.registration_error), errorMsg));
        Button errorButton = findViewById(R.id.error_ok_button);
        errorButton.setText(R.string.try_later);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.error_pane).setVisibility(View.VISIBLE);
    }

    /**
     * Retry only hides the pane and restarts the 30 s timer; it does not call initialise again.
     */
    private void networkErrorPane() {
        TextView errorText = findViewById(R.id.error_description);
        errorText.setText(getString(R.string.network_error));
        Button errorButton = findViewById(R.id.error_ok_button);
        errorButton.setText(R.string.retry);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.error_pane).setVisibility(View.INVISIBLE);
                timeoutHandler.postDelayed(timeoutRunnable, 30000);
            }
        });
        findViewById(R.id.error_pane).setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void handleODServiceReady(ODServiceReady event) {
        Log.d("StartupActivity", "handleAssetManagerReady: " + event);

        MobileDevices mobileDevicesPolicy = ODServiceManager.instance().getMobileDevicesPolicy();

        if (ODServiceManager.instance().getLocation() == null) {
            // After this clear, isActivated returns false, so the PMS and ACTIVATE modes always
            // lead to activation.
            ActivationHelper.clearActivation(this);
        }

        int siteId = ODServiceManager.instance().getSiteId();

        switch (mobileDevicesPolicy.getMode()) {
            case MobileDevices.MODE_OPEN: {
                ODLaunchActivity.launch(this);
                break;
            }
            case MobileDevices.MODE_PMS:
            case MobileDevices.MODE_ACTIVATE: {
                if (ActivationHelper.isActivated(this, siteId)) {
                    ODLaunchActivity.launch(this);
                } else {
                    // Stale keys are removed before the new activation is requested.
                    ActivationHelper.clearActivation(StartupActivity.this);
                    ActivationActivity.launch(StartupActivity.this);
                }
                break;
            }
        }
        // Runs for every mode, including ones not matched above, so this screen is always closed
        // once the service is ready.
        this.finish();
    }

    /**
     * Delivered on the main thread because the handler updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAuthenticationErrors(APIAuthenticationError event) {
        showErrorPane(event.getMessage());
        Log.d("StartupActivity", "handleAuthenticationError: " + event.getMessage());
    }
}
