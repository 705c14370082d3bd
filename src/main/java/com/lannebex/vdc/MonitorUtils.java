package com.lannebex.vdc;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Conversions and device facts used by the agent.
 */
final class MonitorUtils {
    private static final String AGENT_VERSION = "1.0.0";
    private static final Pattern IPV4 = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    private MonitorUtils() {}

    /**
     * The platform id (ANDROID_ID), "" when the device has none.
     */
    static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    /**
     * "a.b.c" becomes a * 1000000 + b * 1000 + c; a missing or non-numeric part counts 0.
     */
    static long versionToLong(String version) {
        if (version == null) {
            return 0;
        }
        String[] parts = version.split("\\.");
        long result = 0;
        for (int i = 0; i < 3; i++) {
            long part = 0;
            if (i < parts.length) {
                try {
                    part = Long.parseLong(parts[i].replaceAll("\\D.*$", ""));
                } catch (NumberFormatException e) {
                    part = 0;
                }
            }
            result = result * 1000 + part;
        }
        return result;
    }

    /**
     * A plain number is taken as it is, a dotted one as in versionToLong; anything else is 0.
     */
    static long configurationVersionToLong(String version) {
        if (version == null || version.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(version);
        } catch (NumberFormatException e) {
            return versionToLong(version);
        }
    }

    static String getAgentVersion() {
        return AGENT_VERSION;
    }

    static long getAgentVersionLong() {
        return versionToLong(AGENT_VERSION);
    }

    /**
     * 32-bit FNV-1a of the UTF-8 text, as a non-negative long; null gives 0.
     */
    static long getFNVHashByModule(String text) {
        if (text == null) {
            return 0;
        }
        long hash = 0x811c9dc5L;
        try {
            for (byte b : text.getBytes("UTF-8")) {
                hash ^= (b & 0xff);
                hash = (hash * 0x01000193L) & 0xffffffffL;
            }
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
        return hash;
    }

    static long toUnsignedInteger(long value) {
        return value & 0xffffffffL;
    }

    static long millisecondsToSeconds(long ms) {
        return ms / 1000;
    }

    /**
     * The first two letters of the language code as their character codes: "en" gives
     * {101, 110}; shorter or null input gives {0, 0}.
     */
    static long[] parseLanguage(String language) {
        if (language == null || language.length() < 2) {
            return new long[]{0, 0};
        }
        String lowerCase = language.toLowerCase();
        return new long[]{lowerCase.charAt(0), lowerCase.charAt(1)};
    }

    /**
     * "10.1.2.3" packed big-endian into a long; anything that is not an IPv4 address gives 0.
     */
    static long ipAddressToLong(String address) {
        if (address == null) {
            return 0;
        }
        java.util.regex.Matcher m = IPV4.matcher(address.trim());
        if (!m.matches()) {
            return 0;
        }
        long result = 0;
        for (int i = 1; i <= 4; i++) {
            int part = Integer.parseInt(m.group(i));
            if (part > 255) {
                return 0;
            }
            result = (result << 8) | part;
        }
        return result;
    }

    static long portToLong(String port) {
        try {
            return Long.parseLong(port.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean isIpAddress(String address) {
        return address != null && ipAddressToLong(address) != 0;
    }

    static boolean isLocalFile(String url) {
        return url != null && (url.startsWith("/") || url.startsWith("file:"));
    }

    static String urlEncode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }
}
