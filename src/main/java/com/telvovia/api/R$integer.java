package com.telvovia.api;

/**
 * Integer resource identifiers; fetch the actual numbers with getInteger, not these constants.
 */
public final class R$integer {
    public static final int fullyCachedPercentage = 2131296265;
    public static final int minimumVMFirmwareVersion = 2131296276;
    public static final int server_reregistration_minutes = 2131296287;
    public static final int servicePort = 2131296288;
    public static final int status_bar_notification_info_maxnum = 2131296290;
}
