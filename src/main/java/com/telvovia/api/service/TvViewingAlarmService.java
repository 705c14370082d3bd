/*
 * Schedules a one-shot alarm five minutes ahead that restarts this service. The service then posts
 * a TvViewingAlarmEvent carrying the item id on the default EventBus. cancelAlarm removes that
 * pending alarm.
 */
package com.telvovia.api.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvovia.api.event.TvViewingAlarmEvent;

import org.greenrobot.eventbus.EventBus;

public class TvViewingAlarmService extends IntentService {
    private static final String TAG = "TvViewingAlarmService";
    private static final String ACTION_RING = "RING_RING";

    private static final String BUNDLE_ITEM_ID = "ITEM_ID";

    public static void scheduleAlarm(Context ctx, int itemId) {
        Log.d(TAG, "scheduleAlarm: ");
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Intent alarm = new Intent(ctx, TvViewingAlarmService.class);
        alarm.setAction(ACTION_RING);
        alarm.putExtra(BUNDLE_ITEM_ID, itemId);
        // Every call produces the same PendingIntent, because the request code is fixed at 1001,
        // the action and component never change, and extras are ignored when matching. A new
        // schedule therefore replaces the previous one, and FLAG_UPDATE_CURRENT updates its item
        // id.
        PendingIntent pending = PendingIntent.getService(ctx, 1001, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        // Wall-clock time plus 1000 * 60 * 5 = 300000 ms, which is five minutes. RTC does not wake
        // a sleeping device, so delivery may wait until the device wakes.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + (1000 * 60 * 5), pending);
    }

    public static void cancelAlarm(Context ctx, int itemId) {
        Log.d(TAG, "cancelAlarm: ");

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Intent alarm = new Intent(ctx, TvViewingAlarmService.class);
        alarm.setAction(ACTION_RING);
        alarm.putExtra(BUNDLE_ITEM_ID, itemId);
        // Rebuilding the same intent finds the pending alarm to cancel; the item id passed here
        // does not affect which alarm is matched.
        PendingIntent pending = PendingIntent.getService(ctx, 1001, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pending);
    }

    public TvViewingAlarmService() {
        super("TvViewingAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: " + intent.toString());

        String action = intent.getAction();
        if (ACTION_RING.equals(action)) {
            // The item id reads as 0 when the extra is absent.
            int itemId = intent.getIntExtra(BUNDLE_ITEM_ID, 0);
            TvViewingAlarmEvent alarmEvent = new TvViewingAlarmEvent(itemId);
            EventBus.getDefault().post(alarmEvent);
        }
    }
}
