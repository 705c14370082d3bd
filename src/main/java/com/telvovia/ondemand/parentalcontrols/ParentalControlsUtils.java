/*
 * Reads and writes the parental-control state kept in the app's default SharedPreferences under
 * the keys "PIN", "PARENTAL_CONTROLS_ENABLED" and "PARENTAL_CONTROLS_RATING", and maps rating
 * strings to drawable ids. Writers use apply, which updates the in-memory preferences at once and
 * saves to disk in the background, so a read right after a write sees the new value.
 */
package com.telvovia.ondemand.parentalcontrols;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.DrawableRes;

import com.telvovia.ondemand.R;

public class ParentalControlsUtils {

    /**
     * Returns null when no PIN was ever stored or after clearPin.
     */
    public static String getPin(Context c) {
        return PreferenceManager
            .getDefaultSharedPreferences(c)
            .getString("PIN", null);
    }

    public static void setPin(Context c, String pin) {
        PreferenceManager.getDefaultSharedPreferences(c)
            .edit()
            .putString("PIN", pin)
            .apply();
    }

    /**
     * Checks only that the key exists, so it turns false once clearPin removes it.
     */
    public static boolean isPinSet(Context c) {
        return PreferenceManager
            .getDefaultSharedPreferences(c)
            .contains("PIN");
    }

    public static void clearPin(Context c) {
        PreferenceManager
            .getDefaultSharedPreferences(c)
            .edit()
            .remove("PIN")
            .apply();
    }

    public static boolean areControlsEnabled(Context c) {
        // Controls count as off until first enabled.
        return PreferenceManager
            .getDefaultSharedPreferences(c)
            .getBoolean("PARENTAL_CONTROLS_ENABLED", false);
    }

    public static void setControlsEnabled(Context c, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(c)
            .edit()
            .putBoolean("PARENTAL_CONTROLS_ENABLED", enabled)
            .apply();
    }

    /**
     *
     * @param c Context to grab shared preferences from
     */
    public static void setRating(Context c, String rating) {
        PreferenceManager.getDefaultSharedPreferences(c)
            .edit()
            .putString("PARENTAL_CONTROLS_RATING", rating)
            .apply();
    }

    public static String getRating(Context c) {
        // An unset rating reads as "", not null.
        return PreferenceManager
            .getDefaultSharedPreferences(c)
            .getString("PARENTAL_CONTROLS_RATING", "");
    }

    @DrawableRes
    public static int getIconResourceForRating(String rating) {
        switch (rating) {
            case "G":
                return R.drawable.g_rating_img;
            case "M":
                return R.drawable.m_rating_img;
            case "PG":
                return R.drawable.pg_rating_img;
            case "MA":
                return R.drawable.ma_15_rating_img;
            case "R":
                return R.drawable.r18_rating_img;
            case "X":
                return R.drawable.x18_rating_img;
            default:
                // Any other string, including "" from getRating, throws, so callers must filter
                // out unset values first.
                throw new IllegalArgumentException("Unknown Rating " + rating);
        }

    }
}
