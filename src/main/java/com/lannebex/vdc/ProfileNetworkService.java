/*
 * Runs each request intent on the IntentService worker thread, one at a time. Every request reads
 * the current Configuration from MonitorAgent for its timeout and server settings, then dispatches
 * on "event_type". Bodies are built as form-encoded queries with Uri.Builder, sent through
 * NetworkUtils, parsed with XmlParser and logged with MonitorLog.communications. Login, config
 * load, profile get and domain lookup answer through sendCallbackMessage. Logout, profile set and
 * content upload only log their outcome.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

/**
 * Talks to the monitor server for login (0), logout (1), config (3), profile set (7) and get (8),
 * domain lookup (10) and content upload (11). The event_param_N slots are read with the meaning
 * NetworkManager gives them; answers go back through the messenger in
 * "com.lannebex.vdc.EXTRA_MESSENGER".
 */
public final class ProfileNetworkService extends IntentService {
    public static final String TAG = ProfileNetworkService.class.getSimpleName();
    /**
     * Content type of every POST here; the Uri.Builder encoded query supplies matching
     * percent-encoded form data.
     */
    static final String FORM = "application/x-www-form-urlencoded;charset=UTF-8";

    public ProfileNetworkService() {
        // The name is given to IntentService, which uses it for its worker thread.
        super(ProfileNetworkService.class.getSimpleName());
    }

    /**
     * Sends obj (null allowed) to the messenger; a null messenger is skipped.
     */
    static void sendCallbackMessage(Messenger messenger, Object obj) {
        if (messenger == null) {
            return;
        }
        Message message = Message.obtain();
        message.obj = obj;
        try {
            // A RemoteException means the receiving side is gone; it is only logged, and the
            // caller gets no answer.
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "Can't answer the caller", e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read once per intent. loadConfig parses into this same object, so the logged version
        // reflects the new document.
        Configuration config = MonitorAgent.getInstance().getCurrentConfig();
        Messenger callback = intent.getParcelableExtra("com.lannebex.vdc.EXTRA_MESSENGER");
        // "delay_communication" is used by NetworkUtils as both the connect and read timeout, in
        // milliseconds.
        int timeout = config.getInt("delay_communication");
        // A missing type gives -1, which falls to the default branch and is only logged.
        int eventType = intent.getIntExtra("event_type", -1);
        switch (eventType) {
            case 0:
                login(intent, config, timeout, callback);
                break;
            case 1: {
                String server = server(intent);
                // The logout body carries only the agent's generated uid. Login instead takes its
                // uid from slot 10.
                Uri.Builder body = new Uri.Builder().appendQueryParameter("uid", MonitorAgent.getInstance().getGeneratedUid());
                NetworkUtils.Response response = NetworkUtils.doPostRequest(NetworkUtils.join(server, "logout"), timeout,
                        body.build().getEncodedQuery(), FORM);
                // The body is parsed whatever the status, so a failed request (code -2) hands
                // XmlParser an empty string.
                XmlParser.LogoutResponse logout = XmlParser.parseLogoutResponse(response.body);
                MonitorLog.communications(this, config, "Logout " + (logout.success ? "successful" : "failed"),
                        new String[]{"code=" + response.code, "result=" + logout.result});
                break;
            }
            case 3:
                loadConfig(intent, config, timeout, callback);
                break;
            case 7: {
                // Slots 1 to 7 are, in order, key, value, set type, data type, privacy, user and
                // app.
                Uri.Builder body = new Uri.Builder()
                        .appendQueryParameter("key", intent.getStringExtra("event_param_1"))
                        .appendQueryParameter("value", intent.getStringExtra("event_param_2"))
                        .appendQueryParameter("set_type", intent.getStringExtra("event_param_3"))
                        .appendQueryParameter("data_type", intent.getStringExtra("event_param_4"))
                        .appendQueryParameter("privacy", intent.getStringExtra("event_param_5"))
                        .appendQueryParameter("user", intent.getStringExtra("event_param_6"))
                        .appendQueryParameter("app", intent.getStringExtra("event_param_7"));
                // Goes to profileServer, which can differ from the login server named in the
                // intent.
                NetworkUtils.Response response = NetworkUtils.doPostRequest(NetworkUtils.join(profileServer(config), "profile/set"),
                        timeout, body.build().getEncodedQuery(), FORM);
                MonitorLog.communications(this, config, "Profile set", new String[]{"code=" + response.code});
                break;
            }
            case 8: {
                String query = new Uri.Builder()
                        .appendQueryParameter("key", intent.getStringExtra("event_param_1"))
                        .appendQueryParameter("user", intent.getStringExtra("event_param_2"))
                        .appendQueryParameter("app", intent.getStringExtra("event_param_3")).build().getEncodedQuery();
                // The encoded query rides in the path passed to join, giving e.g.
                // ".../profile/get?key=k&user=u&app=a".
                NetworkUtils.Response response = NetworkUtils.doGetRequest(NetworkUtils.join(profileServer(config), "profile/get?" + query), timeout);
                // The answer carries the same <result> element as the logout answer.
                Monitor.ProfileGetResponse result = new Monitor.ProfileGetResponse();
                // Success needs both a 200 status and a successful parsed result; a failed request
                // (-2) is always false.
                result.success = response.code == 200 && XmlParser.parseLogoutResponse(response.body).success;
                sendCallbackMessage(callback, result);
                break;
            }
            case 10: {
                // An unresolvable name gives "", which ipAddressToLong turns into 0. An IPv6
                // result also gives 0, since it does not match the IPv4 form.
                String ip = NetworkUtils.convertUrlToIp(intent.getStringExtra("event_param_1"));
                // The caller receives a boxed Long.
                sendCallbackMessage(callback, MonitorUtils.ipAddressToLong(ip));
                break;
            }
            case 11: {
                // The type and id slots are read as int and long and default to 0 when absent.
                Uri.Builder body = new Uri.Builder()
                        .appendQueryParameter("uid", MonitorAgent.getInstance().getGeneratedUid())
                        .appendQueryParameter("type", String.valueOf(intent.getIntExtra("event_param_1", 0)))
                        .appendQueryParameter("id", String.valueOf(intent.getLongExtra("event_param_2", 0)))
                        .appendQueryParameter("value", intent.getStringExtra("event_param_3"));
                // Content always goes to "monitor_server", whatever the set-get settings are.
                NetworkUtils.Response response = NetworkUtils.doPostRequest(NetworkUtils.join(config.get("monitor_server"), "content"),
                        timeout, body.build().getEncodedQuery(), FORM);
                MonitorLog.communications(this, config, "Content upload", new String[]{"code=" + response.code});
                break;
            }
            default:
                Log.e(TAG, "Unsupported event type " + eventType);
        }
    }

    /**
     * Slots: 1 subscriber id (encrypted), 2 player type, 3 player version, 4 app version, 5 user
     * id (encrypted), 6 encode user id, 7 encode subscriber id, 8 app id, 9 user type, 10 IUID,
     * 11 operator code, 12 whether a server is already in use, 13 GDPR consent.
     */
    private void login(Intent intent, Configuration config, int timeout, Messenger callback) {
        Uri.Builder body = new Uri.Builder()
                .appendQueryParameter("uid", intent.getStringExtra("event_param_10"))
                .appendQueryParameter("agent", MonitorUtils.getAgentVersion())
                .appendQueryParameter("os", "android " + MonitorUtils.getOsVersion());
        // Position i maps to slot i + 1: i = 0 reads event_param_1 as "subscriber", and i = 4
        // reads event_param_5 as "user". Absent slots are left out.
        String[] names = {"subscriber", "player_type", "player_version", "app_version", "user"};
        for (int i = 0; i < names.length; i++) {
            String value = intent.getStringExtra("event_param_" + (i + 1));
            if (value != null) {
                // Line breaks are stripped before encoding, so "ab\ncd" is sent as "abcd".
                body.appendQueryParameter(names[i], value.replace("\n", ""));
            }
        }
        // Slots 6, 7 and 11 are read as Serializable, so any serializable value is sent as its
        // String.valueOf text.
        appendNotNull(body, "encode_user", intent.getSerializableExtra("event_param_6"));
        appendNotNull(body, "encode_subscriber", intent.getSerializableExtra("event_param_7"));
        appendNotNull(body, "app_id", intent.getStringExtra("event_param_8"));
        appendNotNull(body, "user_type", intent.getStringExtra("event_param_9"));
        appendNotNull(body, "operator", intent.getSerializableExtra("event_param_11"));
        // Always sent, as "false" when the extra is absent.
        body.appendQueryParameter("relogin", String.valueOf(intent.getBooleanExtra("event_param_12", false)));
        appendNotNull(body, "gdpr", intent.getStringExtra("event_param_13"));

        NetworkUtils.Response response = NetworkUtils.doPostRequest(NetworkUtils.join(server(intent), "login"), timeout,
                body.build().getEncodedQuery(), FORM);
        // A non-200 answer is not parsed. An empty LoginResponse stands for it, and httpCode set
        // next lets the caller tell -2 from a server status.
        XmlParser.LoginResponse login = response.code == 200 ? XmlParser.parseLoginResponse(response.body) : new XmlParser.LoginResponse();
        login.httpCode = response.code;
        MonitorLog.communications(this, config, "Login " + (login.success ? "successful" : "failed"),
                new String[]{"code=" + response.code, "result=" + login.result});
        sendCallbackMessage(callback, login);
    }

    /**
     * Slot 1 is the config location from the login answer (absolute, or relative to the server),
     * slot 2 tells an app start from a re-login. Answers the HTTP status, or -1 when the document
     * could not be read.
     */
    private void loadConfig(Intent intent, Configuration config, int timeout, Messenger callback) {
        String server = server(intent);
        String location = intent.getStringExtra("event_param_1");
        // A missing extra counts as an app start.
        boolean appStart = intent.getBooleanExtra("event_param_2", true);
        // A location without a scheme is joined to the server. A null location gives the server
        // followed by "/".
        String url = NetworkUtils.containsProtocol(location) ? location : NetworkUtils.join(server, location == null ? "" : location);
        url += (url.contains("?") ? "&" : "?") + "start=" + appStart;
        NetworkUtils.Response response = NetworkUtils.doGetRequest(url, timeout);
        int status = response.code;
        // Only a 200 answer is parsed; a parse failure turns the status into -1. Other statuses,
        // including -2, pass through unchanged.
        if (status == 200 && !config.parseConfig(response.body, false, server)) {
            status = -1;
        }
        MonitorLog.communications(this, config, "Config loaded", new String[]{"code=" + status,
                "version=" + config.get("configuration_version")});
        // The caller receives a boxed Integer.
        sendCallbackMessage(callback, status);
    }

    private static void appendNotNull(Uri.Builder builder, String name, Object value) {
        if (value != null) {
            builder.appendQueryParameter(name, String.valueOf(value));
        }
    }

    /**
     * The server's URL, or its address when no URL came.
     */
    private static String server(Intent intent) {
        // The server URL is preferred; the address is the fallback when the URL is null or empty.
        String url = intent.getStringExtra("event_param_server_url");
        if (TextUtils.isEmpty(url)) {
            url = intent.getStringExtra("event_param_server_ip");
        }
        if (url != null && !NetworkUtils.containsProtocol(url)) {
            url = "http://" + url;
        }
        return url == null ? "" : url;
    }

    /**
     * The set-get server when the config names one and it is active, else the monitor server.
     */
    private static String profileServer(Configuration config) {
        String server = config.get("set_get_server");
        // Falls back to "monitor_server" when "set_get_server" is empty or "set_get_active" is
        // off.
        if (TextUtils.isEmpty(server) || !config.is("set_get_active")) {
            server = config.get("monitor_server");
        }
        return server;
    }
}
