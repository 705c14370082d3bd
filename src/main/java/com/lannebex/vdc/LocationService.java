/*
 * Schedules a repeating elapsed-time alarm that broadcasts to this receiver. Each broadcast hands
 * the receiving context to the MonitorAgent singleton for a location update. start and cancel both
 * build their PendingIntent in pendingIntent, with the same request code and explicit intent, so
 * cancel matches and stops the alarm that start set.
 */
package com.lannebex.vdc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Alarm-driven receiver for the periodic location check; each broadcast reports the location
 * through the agent.
 */
public class LocationService extends BroadcastReceiver {
    public static final String TAG = LocationService.class.getSimpleName();
    /**
     * Shared by start and cancel; with a different code, cancel would not match the scheduled
     * PendingIntent.
     */
    private static final int REQUEST_CODE = 654138899;

    @Override
    public void onReceive(Context context, Intent intent) {
        MonitorAgent.getInstance().locationUpdate(context);
    }

    static void start(Context context, long intervalMs) {
        Log.d(TAG, "scheduled (interval=" + intervalMs + ")");
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. The first fire comes one interval from now:
        // 60000 fires after 60 s, then about every 60 s.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMs, intervalMs,
                pendingIntent(context));
    }

    static void cancel(Context context) {
        Log.d(TAG, "cancel");
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pendingIntent(context));
    }

    private static PendingIntent pendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, REQUEST_CODE, new Intent(context, LocationService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
