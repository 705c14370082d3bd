/*
 * Keeps a single shared receiver for the sticky battery broadcast and turns each broadcast into a
 * percentage. The listener is called only when that percentage differs from the last one seen. A
 * new subscription first drops the earlier receiver, so only one listener is served at a time.
 * getLevel reads the sticky value without keeping a receiver registered.
 */
package com.lannebex.vdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reports changes of the battery level (percent) from the battery broadcast.
 */
final class BatteryUtils {

    interface OnChangeBatteryLevelListener {
        void onLevelChanged(int level);
    }

    private static BatteryUtils instance;
    private BroadcastReceiver receiver;
    private int lastLevel = -1;

    static synchronized BatteryUtils getInstance() {
        if (instance == null) {
            instance = new BatteryUtils();
        }
        return instance;
    }

    /**
     * With notifyCurrent the listener hears the present level at once; otherwise only changes.
     */
    synchronized void getBatteryLevelChanges(Context context, final OnChangeBatteryLevelListener listener, final boolean notifyCurrent) {
        unregisterListener(context);
        // With notifyCurrent, -1 matches no real percentage, so the sticky broadcast delivered on
        // registration reaches the listener. Otherwise the present level is seeded, and that first
        // broadcast is dropped as unchanged.
        lastLevel = notifyCurrent ? -1 : getLevel(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int level = levelOf(intent);
                // An unknown level (-1) is never reported and never overwrites lastLevel.
                if (level >= 0 && level != lastLevel) {
                    lastLevel = level;
                    listener.onLevelChanged(level);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Does nothing when no receiver is held. An IllegalArgumentException for a receiver the system
     * no longer knows is swallowed, and the field is cleared either way.
     */
    synchronized void unregisterListener(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // already gone
            }
            receiver = null;
        }
    }

    /**
     * The present level in percent, -1 when unknown.
     */
    static int getLevel(Context context) {
        return levelOf(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    private static int levelOf(Intent intent) {
        if (intent == null) {
            return -1;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division to percent: level 37 on scale 50 gives 3700 / 50 = 74. A missing level
        // or a non-positive scale gives -1 instead of dividing by zero.
        return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
    }
}
