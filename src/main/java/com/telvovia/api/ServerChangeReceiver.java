/*
 * Forwards each received broadcast onto the app's local broadcast bus unless its explicit target
 * is one of two fixed receivers. Intents with no component are dropped.
 */
package com.telvovia.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ServerChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both names pair this class's own name with another package, so they match only intents
        // aimed at those packages' copies of this receiver.
        ComponentName psReceiver = new ComponentName("com.telvovia.proxyservice", "com.telvovia.api.ServerChangeReceiver");
        ComponentName wwReceiver = new ComponentName("com.telvovia.wifiwatchdog", "com.telvovia.api.ServerChangeReceiver");
        ComponentName sender = intent.getComponent();
        // Re-broadcast locally only for explicit intents not addressed to either receiver above
        if (sender != null && !sender.equals(psReceiver) && !sender.equals(wwReceiver)) {
            Log.d("ServerChangeReceiver", "onReceive: " + intent);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
