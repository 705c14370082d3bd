package com.telvovia.ondemand.util;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormat;

import java.util.Locale;

/**
 * Text helpers for the screens (not android.text.TextUtils).
 */
public class TextUtils {

    /**
     * A position in milliseconds as hours, minutes and seconds, e.g. 3725000 gives "1:02:05".
     */
    public static String millisToHMS(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * An ISO 8601 period in words, e.g. "P1D" gives "1 day" and "PT48H" gives "48 hours". A null
     * period gives "", and text that is not an ISO period is returned as it is.
     */
    public static String getPeriodString(String isoPeriod) {
        if (isoPeriod == null) {
            return "";
        }
        try {
            Period period = ISOPeriodFormat.standard().parsePeriod(isoPeriod);
            return PeriodFormat.wordBased(Locale.getDefault()).print(period);
        } catch (IllegalArgumentException e) {
            return isoPeriod;
        }
    }
}
