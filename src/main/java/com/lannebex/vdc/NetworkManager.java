/*
 * Turns SDK calls into work for background network services. Each method packs its arguments into
 * an explicit Intent, tagged with a numeric event_type and positional event_param extras, and
 * starts ProfileNetworkService, DebugNetworkService, EventNetworkService or MetadataNetworkService
 * with it. Where a caller wants an answer, it comes back through a Messenger passed in the
 * EXTRA_MESSENGER extra. Most methods first check allowed(); login, logout and initConfig skip
 * that check. A failed service start is only logged, so a true result means the call got past its
 * checks, not that the service ran.
 */
package com.lannebex.vdc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

final class NetworkManager {
    public final static String TAG = ProfileNetworkService.class.getSimpleName();

    /**
     * Reads the stored privacy key, builds an AESCryptoUtils from it and the IV from
     * AESCryptoUtils.getIV(), then starts the login request (event_type 0). If the key cannot be
     * read or the cipher cannot be built, it returns without starting anything and without
     * touching the callback, so the caller hears nothing back.
     */
    static void login(Context context, String serverUrl, String serverIP, String subscriberId, String playerType, String playerVersion, String appVersion, String userId, Boolean encodeUserId, Boolean encodeSubscriberId, String appId, String userType, String gdprConsent, String deviceId, Long operatorCode, boolean hasServer, Messenger callback) {

        StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);
        StringBuilder builder = new StringBuilder();
        StoreFile.StoreFileErrorCode rv = storeFile.readPrivacyKey(builder);
        // Logs only a one-letter marker, s or r, telling whether the stored key equals the Base64
        // encoding of AESCryptoUtils.getKey(). The key itself is never logged.
        Log.d("pk", builder.toString().equals(Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP)) ? "s" : "r");
        if (StoreFile.StoreFileErrorCode.Success != rv){
            Log.e("pk ", "retrieval failed");
            return;
        }

        // The stored key is Base64 text without line breaks, and decoding it gives the raw bytes
        // the cipher constructor takes.
        byte[] keyBytes = Base64.decode(builder.toString().getBytes(), Base64.NO_WRAP);
        byte[] ivBytes = null;
        builder.setLength(0);

        AESCryptoUtils cryptoUtils = null;
        ivBytes = AESCryptoUtils.getIV().getBytes();
        try {
            cryptoUtils = new AESCryptoUtils(keyBytes, ivBytes);
        } catch (Exception e) {
            Log.d(TAG, "Error constructing AESCryptoUtils");
            return;
        }

        // clear array from RAM
        Arrays.fill(keyBytes, (byte) 0);

        Intent loginIntent = new Intent(context, ProfileNetworkService.class);
        loginIntent.putExtra("event_type", 0);
        loginIntent.putExtra("event_param_server_url", serverUrl);
        loginIntent.putExtra("event_param_server_ip", serverIP);
        // Only the subscriber id and user id are encrypted, and only when non-null. A null
        // value leaves its extra absent. The other fields are sent as plain values.
        if (null != subscriberId) {
            loginIntent.putExtra("event_param_1", cryptoUtils.encode(subscriberId));
        }
        loginIntent.putExtra("event_param_2", playerType);
        loginIntent.putExtra("event_param_3", playerVersion);
        loginIntent.putExtra("event_param_4", appVersion);
        if (null != userId) {
            loginIntent.putExtra("event_param_5", cryptoUtils.encode(userId));
        }
        // encodeUserId, encodeSubscriberId and operatorCode are wrapper objects, so Java picks
        // putExtra(String, Serializable) for them before trying unboxing. A null is therefore
        // stored instead of throwing.
        loginIntent.putExtra("event_param_6", encodeUserId);
        loginIntent.putExtra("event_param_7", encodeSubscriberId);
        loginIntent.putExtra("event_param_8", appId);
        loginIntent.putExtra("event_param_9", userType);
        loginIntent.putExtra("event_param_10", deviceId);
        loginIntent.putExtra("event_param_11", operatorCode);
        loginIntent.putExtra("event_param_12", hasServer);
        loginIntent.putExtra("event_param_13", gdprConsent);
        loginIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", callback);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // startService returns null when no matching service is found. That case is only logged,
        // and the method still returns normally.
        ComponentName startedService = context.startService(loginIntent);
        if ( startedService == null) {
            Log.e(TAG, "Error starting service " + loginIntent.getComponent().getClassName());
        }
    }

    /**
     * Asks the profile service (event_type 10) to resolve a domain to an IP address. When no
     * session is logged in, the callback gets a null result at once, so a waiting caller is still
     * answered.
     */
    static void loadIpAddressFromDomain(Context context, String domain, Messenger callback) {
        if (!allowed()) {
            ProfileNetworkService.sendCallbackMessage(callback, null);
            return;
        }
        Intent intent = new Intent(context, ProfileNetworkService.class);
        intent.putExtra("event_type", 10);
        intent.putExtra("event_param_1", domain);
        intent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", callback);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName startedService = context.startService(intent);
        if ( startedService == null) {
            Log.e(TAG, "Error starting service " + intent.getComponent().getClassName());
        }
    }

    /**
     * Sends a profile attribute write (event_type 7) with no callback. Each of the three enums
     * travels as the lower-cased result of its toString(). The method returns true whenever the
     * login check passes, even if the service fails to start.
     */
    static boolean profileSet(Context context, String key, String value, Monitor.ProfileSetType setType,
                              Monitor.ProfileDataType dataType, Monitor.ProfilePrivacyType privacyType,
                              String userId, String appId) {
        if (!allowed()) {
            return false;
        }
        Intent intent = new Intent(context, ProfileNetworkService.class);
        intent.putExtra("event_type", 7);
        intent.putExtra("event_param_1", key);
        intent.putExtra("event_param_2", value);
        intent.putExtra("event_param_3", setType.toString().toLowerCase());
        intent.putExtra("event_param_4", dataType.toString().toLowerCase());
        intent.putExtra("event_param_5", privacyType.toString().toLowerCase());
        intent.putExtra("event_param_6", userId);
        intent.putExtra("event_param_7", appId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName startedService = context.startService(intent);
        if (startedService == null) {
            Log.e(TAG, "Error starting service " + intent.getComponent().getClassName());
        }
        return true;
    }

    /**
     * Sends a profile attribute read (event_type 8), and the answer returns on the callback. When
     * no session is logged in, the callback receives null immediately, which the handler built in
     * Profile.get ignores because it only acts on a ProfileGetResponse.
     */
    static void profileGet(Context context, String key, String userId, String appId, Messenger callback) {
        if (!allowed()) {
            ProfileNetworkService.sendCallbackMessage(callback, null);
            return;
        }
        Intent intent = new Intent(context, ProfileNetworkService.class);
        intent.putExtra("event_type", 8);
        intent.putExtra("event_param_1", key);
        intent.putExtra("event_param_2", userId);
        intent.putExtra("event_param_3", appId);
        intent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", callback);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName startedService = context.startService(intent);
        if (startedService == null) {
            Log.e(TAG, "Error starting service " + intent.getComponent().getClassName());
        }
    }

    /**
     * Convenience overload that passes no time, so event_param_6 stays absent.
     */
    static boolean sendDebug(Context context, String deviceId, String message, Configuration cfg) {
        return sendDebug(context, deviceId, message, cfg, null);
    }

    /**
     * Starts DebugNetworkService with the message, the debug and mds server addresses, and the
     * communication delay read from cfg. A NullPointerException while building the intent, for
     * example from a null cfg, is logged and reported as false. RequestQueue passes the moment a
     * debug request was queued as time.
     */
    static boolean sendDebug(Context context, String deviceId, String message, Configuration cfg, Long time) {
        if (!allowed()) {
            return false;
        }
        try {
            Intent intent = new Intent(context, DebugNetworkService.class);
            intent.putExtra("event_type", 9);
            intent.putExtra("event_param_1", deviceId);
            intent.putExtra("event_param_2", message);
            intent.putExtra("event_param_3", cfg.get("debug_server"));
            intent.putExtra("event_param_4", cfg.get("mds_server"));
            intent.putExtra("event_param_5", cfg.getInt("delay_communication"));
            if (time != null) {
                intent.putExtra("event_param_6", time);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName startedService = context.startService(intent);
            if (startedService == null) {
                Log.e(TAG, "Error starting service " + intent.getComponent().getClassName());
            }
            return true;
        } catch (NullPointerException npe) {
            Log.e("NetworkManager", "error", npe);
            return false;
        }
    }

    /**
     * Starts the logout request (event_type 1) without the login check, so it is sent whatever the
     * session state.
     */
    static void logout(Context context, String serverUrl, String serverIP) {

        Intent intent = new Intent(context, ProfileNetworkService.class);
        intent.putExtra("event_param_server_url", serverUrl);
        intent.putExtra("event_param_server_ip", serverIP);
        intent.putExtra("event_type", 1);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName startedService = context.startService(intent);
        if ( startedService == null) {
            Log.e(TAG, "Error starting service " + intent.getComponent().getClassName());
        }
    }

    /**
     * Starts at most one upload of collected events (event_type 2), guarded by the persisted
     * sending_in_progress flag. The flag is set before the service starts, so later calls are
     * skipped and return false while it stays set. Because the flag lives in shared preferences,
     * it also survives a process restart.
     */
    static boolean sendCollectedData(Context context) {
        if (!allowed()) {
            return false;
        }

        if (!Preferences.getInstance(context).isSendingInProgress()) {
            // mark sending process
            Preferences.getInstance(context).setSendingInProgress(true);
            Intent eventServiceIntent = new Intent(context, EventNetworkService.class);
            eventServiceIntent.putExtra("event_type", 2);

            ComponentName startedService = context.startService(eventServiceIntent);
            if ( startedService == null) {
                Log.e(TAG, "Error starting service " + eventServiceIntent.getComponent().getClassName());
            }
            return true;
        } else {
            Log.d(TAG, "Send event new serviceIntent skipped - service is sending events now");
        }

        return false;
    }

    /**
     * Sends stream metadata (event_type 6). The map is turned into JSON text first, and the media
     * and identified types travel as enum, and therefore Serializable, extras.
     */
    static boolean sendMetadata(Context context, int streamHandle, Map<String, String> metadataDataModel, Monitor.MediaType mediaType, Monitor.IdentifiedType identifiedType, long offset, String appId, long contentId) {
        if (!allowed()) {
            return false;
        }
        Intent intent = new Intent(context, MetadataNetworkService.class);
        intent.putExtra("event_type", 6);
        intent.putExtra("event_param_1", JsonUtils.mapToJson(metadataDataModel).toString());
        intent.putExtra("event_param_2", mediaType);
        intent.putExtra("event_param_3", identifiedType);
        intent.putExtra("event_param_4", offset);
        intent.putExtra("event_param_5", appId);
        intent.putExtra("event_param_6", contentId);
        intent.putExtra("event_param_7", streamHandle);

        ComponentName startedService = context.startService(intent);
        if ( startedService == null) {
            Log.e(TAG, "Error starting service " + intent.getComponent().getClassName());
        }
        return true;
    }

    /**
     * Sends a content item (event_type 11) with its type code, id and value, and involves no
     * callback.
     */
    static boolean sendContent(Context context, int type, long id, String value) {
        if (!allowed()) {
            return false;
        }
        Intent intent = new Intent(context, ProfileNetworkService.class);
        intent.putExtra("event_type", 11);
        intent.putExtra("event_param_1", type);
        intent.putExtra("event_param_2", id);
        intent.putExtra("event_param_3", value);

        ComponentName startedService = context.startService(intent);
        if ( startedService == null) {
            Log.e(TAG, "Error starting service " + intent.getComponent().getClassName());
        }
        return true;
    }

    /**
     * Requests configuration (event_type 3) for a location, passing appStart as event_param_2.
     * Like login and logout, it runs without the login check, and the answer returns on the
     * callback.
     */
    static void initConfig(Context context, String serverUrl, String serverIP, String location, boolean appStart, Messenger callback) {
        Intent intent = new Intent(context, ProfileNetworkService.class);
        intent.putExtra("event_type", 3);
        intent.putExtra("event_param_server_url", serverUrl);
        intent.putExtra("event_param_server_ip", serverIP);
        intent.putExtra("event_param_1", location);
        intent.putExtra("event_param_2", appStart);
        intent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", callback);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName startedService = context.startService(intent);
        if (startedService == null) {
            Log.e(TAG, "Error starting service " + intent.getComponent().getClassName());
        }
    }

    /**
     * Gate used by most senders. It is true only while the agent's login manager reports a
     * logged-in session.
     */
    private static boolean allowed() {
        return MonitorAgent.getInstance().getLoginManager().isLoggedIn();
    }
}
