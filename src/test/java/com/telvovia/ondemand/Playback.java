package com.telvovia.ondemand;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Asset;
import com.telvovia.api.event.AssetDetailsRetrieved;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.api.service.purchase.event.GetPurchasesResponse;
import com.telvovia.api.service.purchase.event.StartTransactionSuccess;
import com.telvovia.ondemand.data.AssetPlayRecord;
import com.telvovia.ondemand.data.DatabaseHelper;
import com.telvovia.testutil.EventLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import odserver.OdServer;

/** Test plumbing for the player screens: their surfaces, the play clock, purchases and play records. */
final class Playback {

    private Playback() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The asset as the app fetches it from the server. */
    static Asset asset(EventLog events, int id) {
        ODServiceManager.instance().requestAssetDetails(app(), id, "on_demand");
        return events.await(AssetDetailsRetrieved.class, e -> e.getAsset().getId() == id).getAsset();
    }

    /** The device buys the item, paid on the server's side (the gateway approves it), and reloads its purchases. */
    static void buy(OdServer server, EventLog events, String itemId, String type) {
        TransactionManager manager = ODServiceManager.instance().getTransactionManager();
        events.clear();
        manager.createTransaction(app(), itemId, type);
        server.approveTransaction(events.await(StartTransactionSuccess.class).getTransactionId());
        events.clear();
        manager.updatePayments();
        events.await(GetPurchasesResponse.class);
    }

    /** The activity that the given one started last (taken off the queue), which must be of the expected class. */
    static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the player screen for the intent and gives it its surface, as the window does. */
    static ActivityController<PlaybackActivity> open(Intent intent) {
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        surfaceCreated(controller.get());
        return controller;
    }

    /** Back on screen after a pause: the surface comes again. */
    static void reopen(ActivityController<PlaybackActivity> controller) {
        controller.restart().start().resume();
        surfaceCreated(controller.get());
    }

    static void surfaceCreated(PlaybackActivity activity) {
        SurfaceView view = activity.findViewById(R.id.svMain);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Lets the given play time pass on the main thread's clock. */
    static void playFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The item at the position of a list, laid out. */
    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no item " + position, holder);
        return holder;
    }

    static View item(RecyclerView list, int position) {
        return holder(list, position).itemView;
    }

    /** Starts an activity from a plain one, as the app's lists do, and returns the intent of the start. */
    static Intent launch(java.util.function.Consumer<Activity> launcher) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        launcher.accept(host);
        return shadowOf(host).getNextStartedActivity();
    }

    /** The first list below the view (the view itself included). */
    static RecyclerView firstList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = firstList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    static AssetPlayRecord playRecord(int assetId) {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class).getDao().queryForId(assetId);
    }

    /** OpenHelperManager keeps its helper statically, over tests: close it. */
    static void releaseDatabase() {
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 1);
        OpenHelperManager.releaseHelper();
    }
}
