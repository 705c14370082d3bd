/*
 * Schedules alarms through the services' static methods and reads them from Robolectric's shadow
 * AlarmManager. It then runs the IntentService named by each alarm and collects what that service
 * posts on the default EventBus. The test subscribes itself in setUp and unsubscribes in tearDown,
 * so events holds everything posted during the test, in posting order.
 */
package com.telvovia.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.telvovia.api.event.TvViewingAlarmEvent;
import com.telvovia.api.event.ViewingAlarmEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

/** The viewing alarms: five minutes after a viewing update the alarm rings and posts its event. */
@RunWith(RobolectricTestRunner.class)
public class ViewingAlarmsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Tests index this list by posting order.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps the shared default bus from holding this test instance after it
        // ends.
        EventBus.getDefault().unregister(this);
    }

    /** Rings the only scheduled alarm, five minutes ahead, in the service it names. */
    @SuppressWarnings("unchecked")
    private void ring() throws ClassNotFoundException {
        // Exactly one alarm must be pending, which also shows that rescheduling replaced the
        // earlier alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Integer division truncates, so an alarm set 300000 ms ahead and read a few ms later
        // gives 299990 / 60000 = 4; that is why 4 is accepted as well as 5.
        long minutesAhead = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue(minutesAhead == 4 || minutesAhead == 5);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so its event is already in the
        // list when ring returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    @Test
    public void playingAndTvViewingAlarmsRing() throws Exception {
        PlayingAlarmService.scheduleAlarm(app);
        PlayingAlarmService.scheduleAlarm(app);   // rescheduling replaces the alarm
        ring();
        assertTrue(events.get(0) instanceof ViewingAlarmEvent);
        PlayingAlarmService.cancelAlarm(app);
        assertEquals(0, alarms.getScheduledAlarms().size());

        TvViewingAlarmService.scheduleAlarm(app, 12);
        ring();
        // Index 1, because index 0 holds the playing alarm's event.
        assertTrue(events.get(1) instanceof TvViewingAlarmEvent);
        // Cancelling uses the same channel id the alarm was scheduled with.
        TvViewingAlarmService.cancelAlarm(app, 12);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /** What other apps start: a compendium viewing alarm and the end of a TV programme post their events. */
    @Test
    public void compendiumAlarmAndProgrammeEndArePosted() {
        Intent ring = new Intent("RING_RING").putExtra("ITEM_ID", 31);
        Robolectric.buildIntentService(CompendiumViewingAlarmService.class, ring).create().handleIntent();
        Intent ended = new Intent("TV_PROGRAM_ENDED").putExtra("CHANNEL_ID", 4);
        Robolectric.buildIntentService(TvViewingScheduleService.class, ended).create().handleIntent();
        // An intent with any other action posts nothing, so only two events are counted.
        Robolectric.buildIntentService(TvViewingScheduleService.class, new Intent("OTHER")).create().handleIntent();
        assertEquals(2, events.size());
        assertEquals("CompendiumViewingAlarmEvent{itemId=31}", events.get(0).toString());
        assertEquals("TvViewingEpgEndEvent{channelId=4}", events.get(1).toString());
    }
}
