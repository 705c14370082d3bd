package com.telvovia.api.event;

/**
 * Broadcast actions and extras used by the library.
 */
public class Broadcasts {

    /**
     * The broadcast that is sent on receipt of a new Firebase Messaging token.
     */
    public static final String FB_TOKEN_UPDATED = "com.telvovia.api.FB_TOKEN_UPDATED";
    /**
     * Bare extra key without a package prefix. Senders and receivers must use this exact string.
     */
    public static final String FB_TOKEN_EXTRA = "FB_TOKEN";

    /**
     * Sent when the parental control settings have changed.
     */
    public static final String PARENTAL_CONTROLS_CHANGED = "com.telvovia.api.PARENTAL_CONTROLS_CHANGED";

    /**
     * Sent when the registration state has changed.
     */
    public static final String REGISTRATION_CHANGED_BROADCAST = "com.telvovia.api.REGISTRATION_CHANGED";

    /**
     * These actions use the packages prefix rather than api. Receivers match the full string, so
     * changing a value stops delivery to code built against the old one.
     */
    public static final String PACKAGE_INSTALL_SUCCESS = "com.telvovia.packages.INSTALL_SUCCESS";
    public static final String PACKAGE_INSTALL_FAILED = "com.telvovia.packages.INSTALL_FAILED";

    public static final String PACKAGE_INSTALL_UUID_EXTRA = "com.telvovia.packages.UUID";
    public static final String PACKAGE_INSTALL_REASON = "com.telvovia.packages.REASON";
    /**
     * The extra keys below are plain names, unique only within a single intent's extras.
     */
    public static final String SITE_ID_EXTRA = "SITE_ID";
    public static final String HOST_EXTRA = "HOST";
    public static final String LOCATION_EXTRA = "LOCATION";
    public static final String PORT_EXTRA = "PORT";
    public static final String GUEST_EXTRA = "GUEST";
    public static final String CONFIG_EXTRA = "CONFIG";
    public static final String STAY_ACTIVE = "STAY_ACTIVE";
    public static final String LOCATION_ID_EXTRA = "LOCATION_ID";
    public static final String APP_LIST_EXTRA = "APP_LIST";

    /**
     * IPTV channel lineup changed.
     */
    public static final String CHANNEL_LINEUP_CHANGED = "com.telvovia.channels.CHANNELS_UPDATED";

    /**
     * The check-in status has changed.
     */
    public static final String CHECKIN_STATUS_CHANGED = "com.telvovia.api.CHECKIN_CHANGED";
}
