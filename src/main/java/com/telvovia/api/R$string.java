package com.telvovia.api;

/**
 * String resource identifiers. Service names, types and addresses are read from resources at
 * runtime, so look them up here rather than hardcoding them.
 */
public final class R$string {
    public static final int app_name = 2131755049;
    public static final int defaultBackground = 2131755087;
    public static final int defaultBackgroundSelected = 2131755088;
    public static final int defaultForeground = 2131755089;
    public static final int nsdServiceName = 2131755155;
    public static final int nsdServiceType = 2131755156;
    public static final int nsdServiceTypePre5 = 2131755157;
    public static final int nsdStreamerServiceType = 2131755158;
    public static final int nsdStreamerServiceTypePre5 = 2131755159;
    public static final int serverAddress = 2131755197;
    public static final int serviceAddress = 2131755198;
    public static final int status_bar_notification_info_overflow = 2131755201;
}
