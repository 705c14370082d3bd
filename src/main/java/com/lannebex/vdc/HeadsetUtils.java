/*
 * Holds one receiver for wired headset plug broadcasts and one for A2DP connection changes. Each
 * forwards a plugged or unplugged boolean to its own listener. Subscribing again replaces the
 * earlier receiver of that kind, and unregisterListeners removes both. The two kinds are
 * independent, so a caller wanting both must subscribe to each.
 */
package com.lannebex.vdc;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Reports wired and Bluetooth (A2DP) headset connections from their broadcasts.
 */
final class HeadsetUtils {

    interface OnChangeHeadsetStatusListener {
        void onStatusChanged(boolean isHeadsetPlugged);
    }

    private static HeadsetUtils instance;
    private BroadcastReceiver wiredReceiver;
    private BroadcastReceiver bluetoothReceiver;

    static synchronized HeadsetUtils getInstance() {
        if (instance == null) {
            instance = new HeadsetUtils();
        }
        return instance;
    }

    /**
     * The plug broadcast is sticky, so the present state arrives at once; it is passed on only
     * with notifyCurrent.
     */
    synchronized void getHeadsetStatusChanges(Context context, final OnChangeHeadsetStatusListener listener, final boolean notifyCurrent) {
        // The old receiver is unregistered and its field overwritten just below, so only the
        // newest wired receiver stays registered.
        unregister(context, wiredReceiver);
        wiredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (isInitialStickyBroadcast() && !notifyCurrent) {
                    return;
                }
                // A state extra of 1 means plugged; a missing extra defaults to 0 and is reported
                // as unplugged.
                listener.onStatusChanged(intent.getIntExtra("state", 0) == 1);
            }
        };
        context.registerReceiver(wiredReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    synchronized void getHeadsetBluetoothStatusChanges(Context context, final OnChangeHeadsetStatusListener listener, final boolean notifyCurrent) {
        // Same replacement as for the wired receiver: the earlier Bluetooth receiver is dropped
        // before a new one is made.
        unregister(context, bluetoothReceiver);
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (isInitialStickyBroadcast() && !notifyCurrent) {
                    return;
                }
                // Only STATE_CONNECTED counts as plugged; connecting, disconnecting and a missing
                // extra all report false.
                listener.onStatusChanged(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                        == BluetoothProfile.STATE_CONNECTED);
            }
        };
        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
    }

    synchronized void unregisterListeners(Context context) {
        unregister(context, wiredReceiver);
        unregister(context, bluetoothReceiver);
        wiredReceiver = null;
        bluetoothReceiver = null;
    }

    /**
     * A null receiver is skipped. An IllegalArgumentException for a receiver the system no longer
     * knows is ignored.
     */
    private static void unregister(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // already gone
            }
        }
    }
}
