/*
 * Reports network availability to one listener. Registering hooks a connectivity broadcast
 * receiver to the activity and posts a first check to the main thread. That check and each later
 * broadcast read the active network, then call onNetworkAvailable or onNetworkUnavailable.
 * mRegistered pairs each register with one unregister.
 */
package com.telvovia.ondemand.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells a listener when the network comes and goes. The state at registration is reported too,
 * so a listener registered while online hears onNetworkAvailable straight away (on the main
 * thread).
 */
public class NetworkUtils {

    private final Activity mActivity;
    private final NetworkStatusListener mListener;
    /**
     * Bound to the main Looper, so the first report is posted and arrives on the main thread,
     * after registerNetworkStatusListener has returned.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes a repeated register or unregister a no-op, so the receiver is never registered twice
     * or unregistered while not registered.
     */
    private boolean mRegistered = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's extras are ignored; the current state is read again.
            reportStatus();
        }
    };

    public NetworkUtils(Activity activity, NetworkStatusListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void registerNetworkStatusListener() {
        if (mRegistered) return;
        mRegistered = true;
        mActivity.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again when the post runs, so an unregister before then drops the first
                // report.
                if (mRegistered) reportStatus();
            }
        });
    }

    public void unregisterNetworkStatusListener() {
        if (!mRegistered) return;
        mRegistered = false;
        mActivity.unregisterReceiver(mReceiver);
    }

    private void reportStatus() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) {
            mListener.onNetworkAvailable();
        } else {
            mListener.onNetworkUnavailable();
        }
    }

    public interface NetworkStatusListener {
        void onNetworkAvailable();
        void onNetworkUnavailable();
    }
}
