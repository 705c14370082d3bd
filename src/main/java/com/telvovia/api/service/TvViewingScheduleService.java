/*
 * Receives intents with the TV_PROGRAM_ENDED action and republishes each as a TvViewingEpgEndEvent
 * for its channel id on the default EventBus, from this service's worker thread. Other actions are
 * ignored.
 */
package com.telvovia.api.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.telvovia.api.event.TvViewingEpgEndEvent;

import org.greenrobot.eventbus.EventBus;

public class TvViewingScheduleService extends IntentService {
    private static final String TAG = "TvViewingScheduleSvc";

    private static final String BUNDLE_CHANNEL_ID = "CHANNEL_ID";
    private static final String ACTION_PROGRAM_EXPIRED = "TV_PROGRAM_ENDED";

    public TvViewingScheduleService() {
        super("TvViewingScheduleService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: " + intent.toString());

        String action = intent.getAction();
        if (ACTION_PROGRAM_EXPIRED.equals(action)) {
            // The channel id is -1 when the intent has no channel id extra.
            int channelId = intent.getIntExtra(BUNDLE_CHANNEL_ID, -1);
            TvViewingEpgEndEvent endEvent = new TvViewingEpgEndEvent(channelId);
            EventBus.getDefault().post(endEvent);
        }
    }
}
