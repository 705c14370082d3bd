/*
 * Schedules each daily alarm through the AlarmsKt functions and reads it back from Robolectric's
 * shadow AlarmManager. It checks the alarm's hour and daily repeat, then runs
 * DailyMaintenanceService with the alarm's saved intent to see what the service does.
 * HistoryProvider records deletions so the tidy-up can be checked. The ADB tests read the services
 * that the maintenance service starts. Hours are read in the default time zone, which one test
 * changes and then restores.
 */
package com.telvovia.kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.telvovia.api.service.daily.DailyMaintenanceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The daily alarms of Alarms.kt and what DailyMaintenanceService does when they fire: the tidy-up
 * at 02:00 deletes the previously watched list; the ADB window opens at 02:00 and closes at 04:00.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /** Stands in for the app's history provider; records what is deleted. */
    public static class HistoryProvider extends ContentProvider {
        /**
         * Static, so the test can read it without holding the provider instance Robolectric built;
         * the test clears it before scheduling.
         */
        static final List<Uri> deleted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Records the URI and reports one row deleted, whatever the selection.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { deleted.add(uri); return 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Fails unless exactly one alarm is scheduled, so a schedule that left an older alarm behind
     * would show up here.
     */
    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    /**
     * Hour in the current default time zone, which adbWindowScheduledAt4h30OpensTomorrow sets for
     * its check.
     */
    private static int hourOf(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /** Delivers the alarm's intent to the service it names, as the alarm would. */
    private static Intent fire(ScheduledAlarm alarm) {
        // The PendingIntent's saved intent must name DailyMaintenanceService. The service is then
        // created and handleIntent runs on this thread, so its effects are visible when fire
        // returns.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DailyMaintenanceService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(DailyMaintenanceService.class, intent).create().handleIntent();
        return intent;
    }

    @Test
    public void maintenanceAlarmTidiesUpAt2() {
        // Registered under the authority that the tidy-up deletes from, so that delete lands in
        // HistoryProvider.
        Robolectric.buildContentProvider(HistoryProvider.class).create("com.telvovia.ondemand.provider");
        HistoryProvider.deleted.clear();

        AlarmsKt.scheduleMaintenanceAlarm(app);
        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(2, hourOf(alarm.getTriggerAtMs()));
        // The alarm repeats every day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        fire(alarm);
        assertEquals(Uri.parse("content://com.telvovia.ondemand.provider/previousWatched"), HistoryProvider.deleted.get(0));

        AlarmsKt.cancelMaintenanceAlarm(app);
        // After the cancel, no alarm is left.
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());

        // a stay ends: scheduled again
        AlarmsKt.scheduleMaintenanceAlarm(app);
        // onlyAlarm also shows that the cancel left nothing behind for the new schedule to add to.
        assertEquals(2, hourOf(onlyAlarm().getTriggerAtMs()));
    }

    @Test
    public void adbWindowScheduledAt4h30OpensTomorrow() {
        // a time zone in which it is now 04:30
        long minuteOfDay = System.currentTimeMillis() / 60_000 % 1440;
        // Offset in minutes from UTC that makes local time 04:30 (minute 270), folded into
        // -720..719 so it stays a valid GMT offset. For example, at 10:00 UTC minuteOfDay is 600,
        // and floorMod(270 - 600 + 720, 1440) - 720 = 390 - 720 = -330.
        long offset = Math.floorMod(270 - minuteOfDay + 720, 1440) - 720;
        TimeZone zone = TimeZone.getDefault();
        // Formats the offset as a zone id, for example -330 as GMT-05:30. The previous default is
        // kept so it can be restored.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        try {
            AlarmsKt.scheduleADBWindowStartAlarm(app);
            ScheduledAlarm start = onlyAlarm();
            // It is already past 02:00 locally, so the start must be 02:00 of the next day, which
            // lies in the future.
            assertEquals(2, hourOf(start.getTriggerAtMs()));
            assertTrue(start.getTriggerAtMs() > System.currentTimeMillis());
        } finally {
            // Restored even if an assertion fails, so later tests read hours in the machine's own
            // zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void adbWindowOpensAt2AndClosesAt4() {
        ShadowApplication shadowApp = shadowOf(app);

        AlarmsKt.scheduleADBWindowStartAlarm(app);
        AlarmsKt.scheduleADBWindowStopAlarm(app);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The test does not rely on the order of the two alarms; the one at hour 2 is taken as the
        // start and the other as the stop.
        ScheduledAlarm start = hourOf(alarms.get(0).getTriggerAtMs()) == 2 ? alarms.get(0) : alarms.get(1);
        ScheduledAlarm stop = start == alarms.get(0) ? alarms.get(1) : alarms.get(0);
        assertEquals(4, hourOf(stop.getTriggerAtMs()));
        assertEquals(AlarmManager.INTERVAL_DAY, stop.getIntervalMs());

        fire(start);
        // Firing the start makes the maintenance service start a service with SET_ADB and the
        // enabled extra set to true.
        Intent open = shadowApp.getNextStartedService();
        assertEquals("com.telvovia.proxyservice.action.SET_ADB", open.getAction());
        assertEquals(true, open.getBooleanExtra("com.telvovia.proxyservice.action.ENABLED_EXTRA", false));

        fire(stop);
        Intent close = shadowApp.getNextStartedService();
        // The stop targets the same proxy package with enabled false. The default of true in
        // getBooleanExtra means a missing extra fails the check.
        assertEquals("com.telvovia.proxyservice", close.getComponent().getPackageName());
        assertFalse(close.getBooleanExtra("com.telvovia.proxyservice.action.ENABLED_EXTRA", true));
    }
}
