/*
 * Sets a one-shot alarm five minutes ahead that starts this IntentService with action RING_RING,
 * and the handler then posts a ViewingAlarmEvent on the default EventBus. cancelAlarm rebuilds a
 * matching PendingIntent, with the same component, action and request code 1001, because
 * AlarmManager can find the pending alarm only through an equal PendingIntent.
 */
package com.telvovia.api.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvovia.api.event.ViewingAlarmEvent;

import org.greenrobot.eventbus.EventBus;

public class PlayingAlarmService extends IntentService {
    public PlayingAlarmService() {
        super("PlayingAlarmService");
    }

    public static void scheduleAlarm(Context context) {
        Log.d("PlayingAlarmService", "scheduleAlarm: ");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PlayingAlarmService.class);
        intent.setAction("RING_RING");
        PendingIntent pending = PendingIntent.getService(context, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The alarm fires 5 * 60 * 1000 = 300000 ms after now on the wall clock. RTC does not wake
        // a sleeping device, and setting the alarm again with the equal PendingIntent replaces the
        // earlier one.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + (5 * 60 * 1000), pending);
    }

    public static void cancelAlarm(Context context) {
        Log.d("PlayingAlarmService", "cancelAlarm: ");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PlayingAlarmService.class);
        intent.setAction("RING_RING");
        PendingIntent pending = PendingIntent.getService(context, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pending);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("PlayingAlarmService", "onHandleIntent: " + intent.toString());
        String action = intent.getAction();
        // Other actions are ignored, and the event is posted from the IntentService worker thread.
        if ("RING_RING".equals(action)) {
            EventBus.getDefault().post(new ViewingAlarmEvent());
        }
    }
}
