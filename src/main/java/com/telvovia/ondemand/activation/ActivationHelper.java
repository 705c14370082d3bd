/*
 * Stores one activation in the private "Activation" preferences as an ISO end-time string plus the
 * site id it belongs to. isActivated is true only when an end time exists, the site matches and
 * that end time is still in the future. A missing or expired end time is removed on the way out,
 * while clearActivation removes both keys.
 */
package com.telvovia.ondemand.activation;

import android.content.Context;
import android.content.SharedPreferences;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class ActivationHelper {

	public static boolean isActivated(Context context, int siteId) {
		SharedPreferences activationPrefs = context.getSharedPreferences("Activation", Context.MODE_PRIVATE);

		// Checked first, so a stored site id with no end time counts as not activated.
		if (!activationPrefs.contains("ACTIVATION_END_TIME")) {
			return false;
		}

		// The -1 default makes a missing site id fail the match unless the caller's siteId is also
		// -1.
		int activatedSiteId = activationPrefs.getInt("SITE_ID", -1);
		if (activatedSiteId != siteId)
			return false;

		String endTimeStr = activationPrefs.getString("ACTIVATION_END_TIME", null);

		if (endTimeStr == null) {
			// Drops a key that holds no string value.
			activationPrefs.edit().remove("ACTIVATION_END_TIME").apply();
			return false;
		}

		DateTime now = new DateTime();
		// Joda's parser throws IllegalArgumentException if the stored text is not an ISO
		// date-time.
		DateTime endTime = ISODateTimeFormat.dateTimeParser().parseDateTime(endTimeStr);

		// With an end time of 10:00, a check at 09:59 returns true; at exactly 10:00 isAfter is
		// false, so the end time is removed.
		if (endTime.isAfter(now)) {
			return true;
		} else {
			// Only the end time is removed; SITE_ID stays until clearActivation or the next
			// activate call.
			activationPrefs.edit().remove("ACTIVATION_END_TIME").apply();
			return false;
		}
	}

	public static void activate(Context context, String endTime, int siteId) {
		SharedPreferences prefs = context.getSharedPreferences("Activation", Context.MODE_PRIVATE);
		// Both keys are written in one apply, which commits in memory at once and writes to disk
		// in the background.
		prefs.edit().putString("ACTIVATION_END_TIME", endTime).putInt("SITE_ID", siteId).apply();
	}


	public static void clearActivation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Activation", Context.MODE_PRIVATE);
		prefs.edit().remove("ACTIVATION_END_TIME").remove("SITE_ID").apply();
	}

}
