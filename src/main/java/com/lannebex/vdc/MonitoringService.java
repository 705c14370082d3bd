/*
 * Runs a self-rescheduling heartbeat. Each alarm broadcast arrives in onReceive, which books the
 * next alarm through start and then runs the metric updates that the current configuration
 * enables. start and cancel build an equal PendingIntent, with the same request code and target
 * class, so cancel can find and remove the alarm that start booked. A heartbeat interval of zero
 * or less ends the cycle by cancelling instead of scheduling.
 */
package com.lannebex.vdc;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class MonitoringService extends BroadcastReceiver {
    public static final String TAG = MonitoringService.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Configuration cfg = MonitorAgent.getInstance().getCurrentConfig();
        // Both alarm calls used by start are one-shot, so the next alarm is booked on every
        // receipt. Booking it before the updates run means a failing update cannot break the
        // chain.
        start(context, cfg.getLong("heartbeat_interval"));
        if (cfg.is("heartbeat_active")) {
            MonitorAgent.getInstance().heartbeatUpdate(context);
        }
        if (cfg.is("cpu_active")) {
            MonitorAgent.getInstance().cpuLoadUpdate(context);
        }
        if (cfg.is("memory_active")) {
            MonitorAgent.getInstance().memoryUsageUpdate(context);
        }
        if (cfg.is("network_active")) {
            MonitorAgent.getInstance().networkStatsUpdate(context);
        }
    }

    static void start(Context context, long delayTime) {
        Log.d(TAG, "scheduled (interval=" + delayTime + ")");
        // Example: an interval of 60000 schedules the next broadcast 60 seconds after the current
        // wall-clock time. RTC alarms do not wake a sleeping device.
        if (0 < delayTime) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending = PendingIntent.getBroadcast(context,
                654138898, new Intent(context, MonitoringService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //setExact method is available in newer api
                AlarmManagerStartNewApiWrapper.start(alarm, delayTime, pending);
            } else {
                alarm.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + delayTime, pending);
            }
        } else {
            Log.w(TAG, "Wrong update interval " + delayTime + ". Service will be stopped");
            cancel(context);
        }
    }

    static void cancel(Context context) {
        Log.d(TAG, "cancel");
        Intent intent = new Intent(context, MonitoringService.class);
        PendingIntent pending = PendingIntent.getBroadcast(context,
            654138898, intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending);
        context.stopService(intent);
    }

    /**
     * Keeps the setExact call in its own class, which start reaches only from its KitKat-or-newer
     * branch.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static class AlarmManagerStartNewApiWrapper {
        static void start(AlarmManager alarm, long delayTime, PendingIntent pending) {
            alarm.setExact(AlarmManager.RTC,
                Calendar.getInstance().getTimeInMillis() + delayTime, pending);
        }
    }
}
