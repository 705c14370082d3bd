package com.telvovia.ondemand;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.event.AssetDetailsRetrieved;
import com.telvovia.ondemand.data.AssetPlayRecord;
import com.telvovia.ondemand.data.DatabaseHelper;
import com.telvovia.testutil.EventLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Test plumbing for the player screens: their surfaces, the play clock and the play records. */
final class Playback {

    private Playback() {
    }

    /** The asset as the app fetches it from the server. */
    static Asset asset(EventLog events, int id) {
        ODServiceManager.instance().requestAssetDetails(RuntimeEnvironment.getApplication(), id, "on_demand");
        return events.await(AssetDetailsRetrieved.class, e -> e.getAsset().getId() == id).getAsset();
    }

    /** The activity the given one started last (taken off the queue), of the expected class. */
    static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return intent;
    }

    /** Starts the player screen for the intent and gives it its surface, as the window does. */
    static ActivityController<PlaybackActivity> open(Intent intent) {
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        surfaceCreated(controller.get());
        return controller;
    }

    static void surfaceCreated(PlaybackActivity activity) {
        SurfaceView view = activity.findViewById(R.id.svMain);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Lets the given play time pass on the main thread's clock. */
    static void playFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static AssetPlayRecord playRecord(int assetId) {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getDao().queryForId(assetId);
    }

    /** OpenHelperManager keeps its helper statically, over tests: close it. */
    static void releaseDatabase() {
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 1);
        OpenHelperManager.releaseHelper();
    }
}
