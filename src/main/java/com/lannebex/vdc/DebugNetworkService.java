package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Posts one debug log line (type 9) to the debug server, or to the MDS server's "debug/" path
 * when the config names no debug server.
 */
public final class DebugNetworkService extends IntentService {
    public static final String TAG = DebugNetworkService.class.getSimpleName();

    /**
     * Prefixes of API call properties that never leave the device: the subscriber, user and device
     * identities.
     */
    static String[] EXCLUDED_DEBUG_PROPERTIES = new String[]{"SUBSCRIBER_ID", "USER_ID", "DEVICE_ID"};

    public DebugNetworkService() {
        super(DebugNetworkService.class.getSimpleName());
    }

    /**
     * Slots: 1 uid, 2 message, 3 debug server, 4 MDS server, 5 timeout, 6 the time the line was
     * made (now when absent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getIntExtra("event_type", -1) != 9) {
            Log.e(TAG, "Unsupported event type " + intent.getIntExtra("event_type", -1));
            return;
        }
        String server = intent.getStringExtra("event_param_3");
        if (TextUtils.isEmpty(server)) {
            String mds = intent.getStringExtra("event_param_4");
            if (TextUtils.isEmpty(mds)) {
                Log.d(TAG, "Debug server not active");
                return;
            }
            server = NetworkUtils.join(mds, "debug");
        }
        if (!NetworkUtils.containsProtocol(server)) {
            server = "http://" + server;
        }
        String body = new Uri.Builder()
                .appendQueryParameter("uid", intent.getStringExtra("event_param_1"))
                .appendQueryParameter("time", String.valueOf(intent.getLongExtra("event_param_6", System.currentTimeMillis())))
                .appendQueryParameter("message", intent.getStringExtra("event_param_2"))
                .build().getEncodedQuery();
        NetworkUtils.Response response = NetworkUtils.doPostRequest(server, intent.getIntExtra("event_param_5", 60000), body,
                ProfileNetworkService.FORM);
        if (response.code != 200) {
            // Not through MonitorLog: that would post another debug line about this one.
            Log.e(TAG, "Debug post failed: " + response.code);
        }
    }
}
