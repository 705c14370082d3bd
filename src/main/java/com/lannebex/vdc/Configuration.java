/*
 * Keeps a set of client identifiers and a string-keyed settings map that other code reads through
 * typed getters. init() fills the map with defaults and starts a background lookup that later
 * stores the monitor server's IP, while parseConfig merges an XML document into a copy of the map
 * and puts the copy in place only if the whole document was read without an exception. Reads and
 * writes of the map in get, set, setNull, init, setConfiguration and parseConfig lock on the map
 * object itself, but the identifier fields are plain fields with no locking. Every setting is held
 * as a string, and getInt, getLong and is convert it on each read, turning a missing or unparsable
 * value into 0 or false.
 */
package com.lannebex.vdc;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.lannebex.vdc.Monitor.Severity;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The instance is shared state: typed setters and parseConfig write into the same map that the
 * typed getters read, and an IpUpdateTask may write into it later from the main thread.
 */
final class Configuration {
    public static final String TAG = "Configuration";

    // identifiers
    private String userId;
    /**
     * Returned by getUserId in place of userId whenever encodeUserId is true.
     */
    private String userIdEncoded;
    /**
     * Chooses which of the two user id fields getUserId returns and whether setUserId keeps its
     * argument. resetIdentifiers sets it to false.
     */
    private Boolean encodeUserId;
    private String subscriberId;
    private String subscriberIdEncoded;
    /**
     * Plays the same role for the subscriber id: when true, setSubscriberId stores "" instead of
     * its argument.
     */
    private Boolean encodeSubscriberId;
    private String appId;
    private String meId;
    private String appVersion;
    /**
     * Null after resetIdentifiers. hasLoginProtocol treats both null and "" as no protocol.
     */
    private String loginProtocol;

    /**
     * Final because it is also the lock object for every synchronized block in this class. A key
     * may map to null through setNull, and get reports such a key as "".
     */
    private final Map<String, String> settings;

    /**
     * resetIdentifiers runs before the map exists, which works because it only touches identifier
     * fields. init needs the map, so the map is created before init is called.
     */
    public Configuration() {
        resetIdentifiers();
        settings = new HashMap<String, String>();
        init();
    }

    /**
     * Copies identifiers and all settings from source without running init(), so no IP lookup is
     * started. settings is created first because setConfiguration locks on it.
     */
    public Configuration(Configuration source) {
        settings = new HashMap<String, String>();
        setConfiguration(source);
    }

    /**
     * Identifiers are assigned without a lock. The settings are replaced as one locked step, so a
     * get on this instance sees either all of the old values or all of source's values.
     */
    void setConfiguration(Configuration source) {
        setIdentifiers(source);
        synchronized (settings) {
            // Clearing first means that keys present here but absent from source do not survive
            // the copy.
            settings.clear();
            settings.putAll(source.settings);
        }
    }

    /**
     * Picks the encoded id when encodeUserId is true. For example, if userIdEncoded is "u1" and
     * the flag is true, the result is "u1" whatever userId holds.
     */
    public String getUserId() {
        String res;
        if (encodeUserId) {
            res = userIdEncoded;
        } else {
            res = userId;
        }
        return res;
    }

    /**
     * With encoding on, the plain id is discarded and "" is stored, so only setUserIdEncoded can
     * supply an id. The flag is read at call time, so call setEncodeUserId before this setter.
     */
    public void setUserId(String userId) {
        if (!encodeUserId){
            this.userId = userId;
        } else {
            this.userId = "";
        }
    }

    public String getUserIdEncoded() {
        return userIdEncoded;
    }

    public void setUserIdEncoded(String userIdEncoded) {
        this.userIdEncoded = userIdEncoded;
    }

    public Boolean getEncodeUserId() {
        return encodeUserId;
    }

    public void setEncodeUserId(Boolean encodeUserId) {
        this.encodeUserId = encodeUserId;
    }

    /**
     * Uses the same rule as setUserId: with encodeSubscriberId on, the argument is dropped and ""
     * is stored, so the flag must be set before this is called.
     */
    public void setSubscriberId(String subscriberId) {

        if (!encodeSubscriberId){
            this.subscriberId = subscriberId;
        } else {
            this.subscriberId = "";
        }
    }

    public String getSubscriberIdEncoded() {
        return subscriberIdEncoded;
    }

    public void setSubscriberIdEncoded(String subscriberIdEncoded) {
        this.subscriberIdEncoded = subscriberIdEncoded;
    }

    public void setEncodeSubscriberId(Boolean encodeSubscriberId) {
        this.encodeSubscriberId = encodeSubscriberId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMeId() {
        return meId;
    }

    public void setMeId(String meId) {
        this.meId = meId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getLoginProtocol() {
        return loginProtocol;
    }

    /**
     * TextUtils.isEmpty covers both null and "", so an empty protocol counts as absent.
     */
    public boolean hasLoginProtocol() {
        return !TextUtils.isEmpty(loginProtocol);
    }

    public void setLoginProtocol(String loginProtocol) {
        this.loginProtocol = loginProtocol;
    }

    /**
     * Never returns null. A key that was never set and a key stored as null through setNull both
     * yield "", which the numeric getters then turn into 0.
     */
    String get(String key) {
        String res;
        synchronized (settings) {
            res = settings.get(key);
            if (res == null) {
                res = "";
            }
        }
        return res;
    }

    /**
     * A value that is not a decimal int falls back to 0 after logging. For example, "" gives 0,
     * "abc" gives 0, and "3000000000" also gives 0 because it exceeds the int range and
     * Integer.valueOf throws.
     */
    Integer getInt(String key) {
        Integer res;
        try {
            res = Integer.valueOf(get(key));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Can't convert value " + key, e);
            res = 0;
        }
        return res;
    }

    /**
     * Same fallback as getInt, but with the long range. "600000" gives 600000L, while "" or a
     * value with a fraction such as "1.5" gives 0L.
     */
    Long getLong(String key) {
        Long res;
        try {
            res = Long.valueOf(get(key));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Can't convert value " + key, e);
            res = 0L;
        }
        return res;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case, and false for everything else,
     * including "", "yes" and "1". parseConfig turns "yes" attributes into "true" before they are
     * stored, which is why stored booleans read back correctly here.
     */
    Boolean is(String key) {
        Boolean res;
        try {
            res = Boolean.valueOf(get(key));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Can't convert value " + key, e);
            res = false;
        }
        return res;
    }

    /**
     * Writes into the map it is given, not the field, and takes no lock. parseConfig passes its
     * working copy. A null or empty value leaves the key untouched, so XML input can never clear a
     * setting to "".
     */
    void update(Map<String, String> settings, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            settings.put(key, value);
        }
    }

    /**
     * A null Integer is skipped entirely, unlike set(String, Integer), which stores null. A
     * non-null value is turned into its decimal string and then passes the emptiness check.
     */
    void update(Map<String, String> settings, String key, Integer value) {
        if (value != null) {
            update(settings, key, String.valueOf(value));
        }
    }

    void update(Map<String, String> settings, String key, Long value) {
        if (value != null) {
            update(settings, key, String.valueOf(value));
        }
    }

    /**
     * false becomes the non-empty string "false", so it is stored like any other value and can
     * override a true setting.
     */
    void update(Map<String, String> settings, String key, Boolean value) {
        if (value != null) {
            update(settings, key, String.valueOf(value));
        }
    }

    /**
     * Stores the value as given, null included. The (String) null cast in init selects this
     * overload and stores a null entry.
     */
    void set(String key, String value) {
        synchronized (settings) {
            settings.put(key, value);
        }
    }

    /**
     * The key stays present in the map but maps to null. get, getInt, getLong and is then report
     * "", 0, 0 and false for it.
     */
    void setNull(String key) {
        synchronized (settings) {
            settings.put(key, null);
        }
    }

    /**
     * A null Integer removes the effective value by storing null, whereas the matching update
     * overload ignores null and keeps the old value.
     */
    void set(String key, Integer value) {
        if (value != null) {
            set(key, String.valueOf(value));
        } else {
            setNull(key);
        }
    }

    void set(String key, Long value) {
        if (value != null) {
            set(key, String.valueOf(value));
        } else {
            setNull(key);
        }
    }

    void set(String key, Boolean value) {
        if (value != null) {
            set(key, String.valueOf(value));
        } else {
            setNull(key);
        }
    }

    /**
     * Resolves the server's IP asynchronously and stores it under ipAddressKey,
     * provided the value under originalValueKey has not changed meanwhile.
     */
    void convertToIp(String originalValueKey, String ipAddressKey, String server) {
        // Each call creates and submits a new task, and calls are not merged.
        // AsyncTask.SERIAL_EXECUTOR runs submitted tasks one at a time in submission order, so
        // repeated calls queue up behind each other.
        IpUpdateTask task = new IpUpdateTask(this, originalValueKey, ipAddressKey, server);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Resets only the identifier fields and leaves the settings map alone. meId and appVersion
     * become "0" rather than "", and loginProtocol becomes null.
     */
    void resetIdentifiers() {
        Log.d(TAG, "resetIdentifiers called");
        userId = "";
        userIdEncoded = "";
        encodeUserId = false;
        subscriberId = "";
        subscriberIdEncoded = "";
        encodeSubscriberId = false;
        appId = "";
        meId = "0";
        appVersion = "0";
        loginProtocol = null;
    }

    /**
     * Assigns every identifier field from source, including the two encode flags, so getUserId on
     * the copy picks the same field as on source.
     */
    private void setIdentifiers(Configuration source) {
        userId = source.userId;
        userIdEncoded = source.userIdEncoded;
        encodeUserId = source.encodeUserId;
        subscriberId = source.subscriberId;
        subscriberIdEncoded = source.subscriberIdEncoded;
        encodeSubscriberId = source.encodeSubscriberId;
        appId = source.appId;
        meId = source.meId;
        appVersion = source.appVersion;
        loginProtocol = source.loginProtocol;
    }

    /**
     * Clears the map before writing the defaults, so any key not written below disappears,
     * including values parseConfig added. It is called with the lock already held by parseConfig
     * when reset is true, and the lock is re-entrant.
     */
    void init() {
        Log.d(TAG, "init called");
        synchronized (settings) {
            settings.clear();
            set("configuration_version", "0");
            set("settings_configuration_version", "0");

            // Communication settings
            set("register", "999999999960000");
            set("delay_communication", 60000L);
            set("delay_slow_start", 10000L);
            set("holdoff", 5000L);
            set("holdoff_limit", 600000L);

            // Send settings
            set("attempts_max_login", 5);

            // Continue settings
            set("delay_error_entry", 5000L);
            set("delay_error_exit", 5000L);
            set("delay_playback_settle", 2000L);
            set("delay_error_continue", 60000L);

            // sampling periods
            set("stall_sampling_period", 500L);

            set("offsetdrift", 1000L);
            // MDS settings
            set("mds_server", "");

            // Monitor settings
            set("monitor_server", "monitor.example");
            // This runs after monitor_server is set, so the task's later equality check compares
            // against this same string. The result arrives asynchronously, and until then
            // monitor_server_ip is absent and get returns "".
            convertToIp("monitor_server", "monitor_server_ip", "monitor.example");
            set("monitor_server_active", true);
            set("metadata_server", "");
            set("metadata_active", true);
            set("debug_server", "");
            set("debug_active", true);
            set("set_get_server", "");
            set("set_get_active", true);

            set("heartbeat_interval", 600000L);
            set("heartbeat_active", true);
            set("heartbeat_severity", Integer.MAX_VALUE);

            set("location_interval", 0L);
            set("location_active", true);
            set("location_severity", Integer.MAX_VALUE);

            set("ip_address_active", false);
            set("ip_address_severity", Integer.MAX_VALUE);
            set("mac_address_active", false);
            set("mac_address_severity", Integer.MAX_VALUE);
            set("cpu_active", true);
            set("cpu_severity", Integer.MAX_VALUE);
            set("memory_active", true);
            set("memory_severity", Integer.MAX_VALUE);
            set("network_active", true);
            set("network_severity", Integer.MAX_VALUE);

            set("session_active", true);
            set("session_severity", Integer.MAX_VALUE);
            set("data_active", true);
            set("data_severity", Integer.MAX_VALUE);
            set("app_active", true);
            set("app_severity", Integer.MAX_VALUE);

            set("qos_active", true);
            set("qos_severity", Integer.MAX_VALUE);
            set("none_active", true);
            set("none_severity", Integer.MAX_VALUE);

            set("direct_active", true);
            set("direct_severity", Integer.MAX_VALUE);
            set("direct_event_code_list", "");

            // security settings
            set("encrypt_key", "0000000000000000");
            set("encrypt_iv", "0000000000000000");
            set("key_id", 0L);
            set("key_value", "0000000000000000");
            set("limit_id", "cache");
            set("limit_value", 512L);
            set("assets_user_id", (String) null);
        }
    }

    /**
     * Returns true only if the parser reached the end of the document without any exception.
     * defaultServer is used for the monitor URL when the monitor element gives neither url nor
     * server. The whole parse runs while holding the settings lock, so getters on other threads
     * wait until it finishes.
     */
    boolean parseConfig(String xml, boolean reset, String defaultServer) {
        boolean res = false;
        // Logs only the length, and a null xml is reported as 0 instead of throwing here.
        Log.d(TAG, "parse called with string of length: " + (xml == null ? 0 : xml.length()));

        synchronized (settings) {
            // With reset, the defaults are rebuilt before the copy is taken, so the document
            // applies on top of fresh defaults. Those defaults, and init's new IP lookup, remain
            // in effect even if the parse below fails.
            if (reset) {
                init();
            }
            // All changes go into this copy, so an exception part way through leaves the live
            // settings exactly as they were before the try block.
            Map<String, String> map = new HashMap<String, String>(settings);

            try {
                XmlPullParser parser = XmlParser.createParser(xml);

                String name;
                String text = null;
                // Each pass dispatches on one event, and next() advances at the end of the pass.
                // The nested loops for encryption and asset-identification advance the same parser
                // themselves, so the events they consume never reach this switch.
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                        .next()) {
                    // For TEXT events getName() returns null, so name is only meaningful in the
                    // START_TAG and END_TAG branches.
                    name = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Text read before this element is not its own: an empty element
                            // ends with no text and keeps its setting.
                            text = null;
                            // Only the version and settings attributes are read, into
                            // configuration_version and settings_configuration_version. Unknown
                            // attribute names are ignored.
                            if ("configuration".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    // Empty attribute values are skipped before the name is
                                    // checked, so version="" cannot replace the stored version.
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("version".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "configuration_version", parser.getAttributeValue(i));
                                    else if ("settings".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "settings_configuration_version", parser
                                                .getAttributeValue(i));
                                }
                            } else if ("monitor".equalsIgnoreCase(name)) {
                                // Both start as null for each monitor element, so values from an
                                // earlier monitor element do not carry over.
                                String url = null;
                                String server = null;
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    // Only "yes" in any case means active. For example,
                                    // active="true" stores "false", and active="" is skipped,
                                    // which leaves the old value.
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "monitor_server_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("url".equalsIgnoreCase(parser.getAttributeName(i)))
                                        url = parser.getAttributeValue(i);
                                    else if ("server".equalsIgnoreCase(parser.getAttributeName(i)))
                                        server = parser.getAttributeValue(i);
                                }
                                // Fallback order is url, then server, then defaultServer. For
                                // example, server="a" without url gives "a", and if neither is
                                // given and defaultServer is empty, update skips the key and
                                // monitor_server keeps its previous value.
                                if (TextUtils.isEmpty(url))
                                    url = !TextUtils.isEmpty(server) ? server : defaultServer;
                                update(map, "monitor_server", url);
                                if (!TextUtils.isEmpty(url)) {
                                    // Unlike init, this resolves the address synchronously on the
                                    // calling thread and while holding the settings lock. An empty
                                    // result is dropped by update, so the previous IP stays.
                                    update(map, "monitor_server_ip", NetworkUtils.getIp(url));
                                }

                            } else if ("heartbeat".equalsIgnoreCase(name)) {
                                // The defaults passed to XmlParser.parseLong match the defaults
                                // set in init for the same key. A severity name goes through
                                // Severity.valueOf, and any exception from it escapes to the catch
                                // below, which discards the whole parse.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "heartbeat_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("interval".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "heartbeat_interval", XmlParser.parseLong(parser
                                                .getAttributeValue(i), 600000L));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "heartbeat_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("location".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "location_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("interval".equalsIgnoreCase(parser.getAttributeName(i))) {
                                        // "once" in any case maps to interval 0, which is also the
                                        // default in init. Any other text goes through parseLong
                                        // with 0 as its fallback.
                                        if ("once".equalsIgnoreCase(parser.getAttributeValue(i)))
                                            update(map, "location_interval", 0L);
                                        else
                                            update(map, "location_interval", XmlParser.parseLong(parser
                                                    .getAttributeValue(i), 0L));
                                    } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "location_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("ipaddress".equalsIgnoreCase(name)) {
                                // This and the following blocks up to direct share one pattern:
                                // active accepts only "yes" as true, and severity is stored as the
                                // numeric id of the named Severity. Each element writes only its
                                // own two keys.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "ip_address_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "ip_address_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("mac".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "mac_address_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "mac_address_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("cpu".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "cpu_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "cpu_severity", Severity
                                                .valueOf(parser.getAttributeValue(i)).getId());
                                }
                            } else if ("memory".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "memory_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "memory_severity", Severity
                                                .valueOf(parser.getAttributeValue(i)).getId());
                                }
                            } else if ("network".equalsIgnoreCase(name)) {
                                // A severity name that Severity.valueOf rejects makes the whole
                                // parseConfig return false, not just this element.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "network_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "network_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("session".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "session_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "session_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("data".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "data_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "data_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("app".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "app_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "app_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("qos".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "qos_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "qos_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("none".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "none_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "none_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("direct".equalsIgnoreCase(name)) {
                                // Only the attributes are read here. The text of a direct element
                                // is stored at its END_TAG as direct_event_code_list.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "direct_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("severity".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "direct_severity", Severity.valueOf(
                                                parser.getAttributeValue(i)).getId());
                                }
                            } else if ("metadata".equalsIgnoreCase(name)) {
                                // The url is stored as given, with no IP lookup, unlike the
                                // monitor element.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "metadata_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("url".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "metadata_server", parser.getAttributeValue(i));
                                }
                            } else if ("debug".equalsIgnoreCase(name)) {
                                // Same shape as metadata: active accepts only "yes" and url is
                                // stored unchanged.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "debug_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("url".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "debug_server", parser.getAttributeValue(i));
                                }
                            } else if ("set-get".equalsIgnoreCase(name)) {
                                // Matches the hyphenated element name set-get, while the stored
                                // keys use underscores.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "set_get_active", "yes"
                                                .equalsIgnoreCase(parser.getAttributeValue(i)));
                                    else if ("url".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "set_get_server", parser.getAttributeValue(i));
                                }
                            } else if ("key".equalsIgnoreCase(name)) {
                                // Only the id attribute is read at the start tag. The element's
                                // text becomes key_value at its END_TAG, so one key element can
                                // set both keys.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("id".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "key_id", XmlParser.parseLong(parser
                                                .getAttributeValue(i), 0L));
                                }
                            } else if ("limit".equalsIgnoreCase(name)) {
                                // limit_id comes from the attribute here, and limit_value comes
                                // from the element's text at its END_TAG with 512 as the parse
                                // fallback.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (TextUtils.isEmpty(parser.getAttributeValue(i)))
                                        continue;
                                    if ("id".equalsIgnoreCase(parser.getAttributeName(i)))
                                        update(map, "limit_id", parser.getAttributeValue(i));
                                }
                            } else if ("encryption".equalsIgnoreCase(name)) {
                                // Consumes events up to the matching end tag, so key elements
                                // inside encryption are handled here and never reach the outer
                                // END_TAG branch that would set key_value.
                                for (int next = parser.next(); next != XmlPullParser.END_DOCUMENT; next = parser
                                        .next()) {
                                    name = parser.getName();
                                    if (next == XmlPullParser.START_TAG) {
                                        if ("key".equalsIgnoreCase(name)) {
                                            // Steps onto the element's content. For an empty
                                            // element such as <key/>, the next event is END_TAG,
                                            // getText() gives null, and nothing is stored.
                                            parser.next();
                                            if (!TextUtils.isEmpty(parser.getText()))
                                                update(map, "encrypt_key", parser.getText());
                                        } else if ("iv".equalsIgnoreCase(name)) {
                                            parser.next();
                                            if (!TextUtils.isEmpty(parser.getText()))
                                                update(map, "encrypt_iv",
                                                        parser.getText());
                                        }
                                    } else if (next == XmlPullParser.END_TAG
                                            && "encryption".equalsIgnoreCase(name)) {
                                        // Leaves the inner loop on the END_TAG of encryption. The
                                        // outer loop's next() then moves on to the following
                                        // event.
                                        break;
                                    }
                                }
                            } else if ("asset-identification".equalsIgnoreCase(name)) {
                                // The loop ends on the first END_TAG event it reads, whatever
                                // element that tag closes, or on a start tag named
                                // asset-identification. Whitespace TEXT events have a null name
                                // and keep the loop going.
                                int next;
                                do {
                                    next = parser.next();
                                    name = parser.getName();
                                    // A non-empty user_id text overrides the null that init stores
                                    // under assets_user_id.
                                    if (next == XmlPullParser.START_TAG && "user_id".equalsIgnoreCase(name)) {
                                        parser.next();
                                        if (!TextUtils.isEmpty(parser.getText())) {
                                            update(map, "assets_user_id", parser.getText());
                                        }
                                    }
                                } while (next != XmlPullParser.END_TAG
                                        && !"asset-identification".equalsIgnoreCase(name));
                            }
                            // Ends the START_TAG case for every element name, including names that
                            // match no branch.
                            break;
                        case XmlPullParser.TEXT:
                            // Holds the most recent text event. Whitespace between tags also
                            // replaces it, so only the text directly inside the element that is
                            // closing is normally seen at its end tag.
                            text = parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            // Empty text means nothing to apply, so <comms></comms> keeps the
                            // current delay instead of storing "".
                            if (TextUtils.isEmpty(text))
                                break;
                            // Dispatches on the closing tag's name. The second argument of each
                            // parseLong call matches the default that init sets for that key.
                            if ("register".equalsIgnoreCase(name))
                                update(map, "register", text);
                            else if ("slowstart".equalsIgnoreCase(name))
                                update(map, "delay_slow_start", XmlParser.parseLong(text, 10000L));
                            else if ("comms".equalsIgnoreCase(name))
                                update(map, "delay_communication", XmlParser.parseLong(text, 60000L));
                            else if ("holdoff".equalsIgnoreCase(name))
                                update(map, "holdoff", XmlParser.parseLong(text, 5000L));
                            else if ("holdoff_limit".equalsIgnoreCase(name))
                                update(map, "holdoff_limit", XmlParser.parseLong(text, 600000L));
                            else if ("errorentry".equalsIgnoreCase(name))
                                update(map, "delay_error_entry", XmlParser.parseLong(text, 5000L));
                            else if ("errorexit".equalsIgnoreCase(name))
                                update(map, "delay_error_exit", XmlParser.parseLong(text, 5000L));
                            else if ("playbacksettle".equalsIgnoreCase(name))
                                update(map, "delay_playback_settle", XmlParser.parseLong(text, 2000L));
                            else if ("errorcontinue".equalsIgnoreCase(name))
                                update(map, "delay_error_continue", XmlParser.parseLong(text, 60000L));
                            else if ("key".equalsIgnoreCase(name))
                                update(map, "key_value", text);
                            else if ("limit".equalsIgnoreCase(name))
                                update(map, "limit_value", XmlParser.parseLong(text, 512L));
                            else if ("direct".equalsIgnoreCase(name))
                                update(map, "direct_event_code_list", text);
                            else if ("stall_sampling_period".equalsIgnoreCase(name))
                                update(map, "stall_sampling_period", XmlParser.parseLong(text, 500L));
                            else if ("offsetdrift".equalsIgnoreCase(name))
                                update(map, "offsetdrift", XmlParser.parseLong(text, 1000L));
                            break;
                    }
                }

                // The lock is already held from the outer block, and Java monitors are re-entrant,
                // so this does not block. The live map is replaced only after the loop has read
                // the whole document.
                synchronized (settings) {
                    settings.clear();
                    settings.putAll(map);
                }
                // Reached only when the loop saw END_DOCUMENT with no exception, so a true result
                // means every element was applied.
                res = true;
            } catch (Exception e) {
                // Any exception from the parser, from Severity.valueOf or from another helper
                // lands here. The working copy is dropped and the method returns false.
                Log.e(TAG, "parseConfig: Error while parsing XML", e);
            }
        }
        return res;
    }

    /**
     * Get ip for given URL
     */
    private class IpUpdateTask extends AsyncTask<String, Void, String> {
        /**
         * The Configuration whose current value is compared in onPostExecute before the result is
         * stored.
         */
        private Configuration configuration;
        /**
         * The host name to resolve. It is also the value that originalValueKey must still hold for
         * the result to be used.
         */
        private String server;
        /**
         * Settings key that receives the resolved address.
         */
        private String key;
        /**
         * Settings key whose value is checked against server, so a result for a replaced server is
         * not stored.
         */
        private String originalValueKey;

        public IpUpdateTask(Configuration configuration, String originalValueKey, String ipAddressKey,
                            String server) {
            this.configuration = configuration;
            this.originalValueKey = originalValueKey;
            this.key = ipAddressKey;
            this.server = server;
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on the executor's background thread. The varargs params are unused because
            // everything the task needs was passed to the constructor.
            return NetworkUtils.convertUrlToIp(this.server);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the lookup finishes. For example, if init started a
            // lookup for host "x" and parseConfig then stored "y" under monitor_server, get
            // returns "y", which does not equal "x", so the stale address is not stored. A null
            // result passes through set and is stored as null, which get reports as "".
            if (this.server.equals(configuration.get(this.originalValueKey))) {
                set(this.key, result);
            } else {
                // The skip is only logged. No new lookup is started for the replaced value.
                Log.d(TAG, "original value was changed, set ip skipped - not actual");
            }
        }
    }
}
