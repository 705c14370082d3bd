/*
 * Turns an alarm intent whose action is RING_RING into a CompendiumViewingAlarmEvent for its
 * ITEM_ID extra and posts it on the default EventBus; intents with any other action are only
 * logged.
 */
package com.telvovia.api.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.telvovia.api.event.CompendiumViewingAlarmEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Intent Service that handles Compendium Viewing alarms
 */
public class CompendiumViewingAlarmService extends IntentService {




    public CompendiumViewingAlarmService() {
        super("CompendiumViewingAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d("CompViewingAlarmService", "onHandleIntent: " + intent.toString());

        if("RING_RING".equals(intent.getAction())) {
            // Without an ITEM_ID extra, the event carries item id 0.
            int itemId = intent.getIntExtra("ITEM_ID", 0);
            CompendiumViewingAlarmEvent e = new CompendiumViewingAlarmEvent(itemId);
            EventBus.getDefault().post(e);
        }


    }
}
