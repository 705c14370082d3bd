package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class the also contains methods that would be use to verify if all method calls have correct format of the input parameters. <br/><br/>
 * There are predefined outputs for normal method behaviors, error outputs and other general inputs.
 */

final class MonitorLog {

	private static final String TAG = MonitorLog.class.getSimpleName();

	/**
	 * Outputs normal traces for the general library behaviors.
	 *
	 * @param context Android application context.
	 * @param conf Configuration of the library.
	 * @param name   Name of the trace to be logged.
	 */
	static void info(final Context context, final Configuration conf, final String name) {
		// An empty array, not null, so the log shows "[]" instead of "null".
		info(context, conf, name, new String[0]);
	}


	/**
	 * Outputs normal traces for the general library behaviors.
	 *
	 * @param context Android application context.
	 * @param conf Configuration of the library.
	 * @param name   Name of the trace to be logged.
	 * @param params Set of params to be traced.
	 */
	static void info(final Context context, final Configuration conf, final String name, final String... params) {
		log(context, conf, new LogEvent("[info] " + name, System.currentTimeMillis(), params));
	}

	/**
	 * Outputs an event over the general library behaviors.
	 *
	 * @param context Android application context.
	 * @param conf    Configuration of the library.
	 * @param name    Name of the event.
	 * @param params  Set of params to be traced.
	 */
	static void event(final Context context, final Configuration conf, final String name, final String[] params) {
		log(context, conf, new LogEvent("[EVENT] " + name, System.currentTimeMillis(), params));
	}

	/**
	 * Displays the server's communication traces.
	 *
	 * @param context Android application context.
	 * @param conf Configuration of the library.
	 * @param name   Name of the communication trace.
	 */
	static void communications(final Context context, final Configuration conf, final String name) {
		communications(context, conf, name, new String[0]);
	}

	/**
	 * Displays the server's communication traces.
	 *
	 * @param context Android application context.
	 * @param conf Configuration of the library.
	 * @param name   Name of the communication trace.
	 * @param params Parameter list.
	 */
	static void communications(final Context context, final Configuration conf, final String name, final String[] params) {
		log(context, conf, new LogEvent("[comms] " + name, System.currentTimeMillis(), params));
	}

	/**
	 * Logs a library API method call.
	 *
	 * @param context Android application context.
	 * @param conf    Configuration of the library.
	 * @param name    Name of the called method.
	 */
	static void methodCall(final Context context, final Configuration conf, final String name) {
		methodCall(context, conf, name, new String[0]);
	}

	/**
	 * Logs a library API method call.
	 *
	 * @param context Android application context.
	 * @param conf    Configuration of the library.
	 * @param name    Name of the called method.
	 * @param params  Parameter list.
	 */
	static void methodCall(final Context context, final Configuration conf, final String name, final String... params) {
		// Null params become an empty array, so the exclusion loop in log() never sees null
		// properties for API calls.
		log(context, conf, new LogEvent("VDC_API CALL: " + name, System.currentTimeMillis(), params == null ? new String[0] : params));
	}

	/**
	 * Displays the method calls with wrong parameter format.
	 *
	 * @param name    Name of the method.
	 * @param params  Parameter list.
	 */
	static void methodErrorCall(final String name, final String... params) {
		StringBuilder sb = new StringBuilder(" Method call with wrong params(Null object or empty string on required params):");
		sb.append("\n Method: ");
		sb.append(name);

		if (params != null && params.length != 0) {
			// Makes empty values visible. Arrays.toString gives "[id:, name:x]", which becomes
			// "[id:"", name:x]". The next line does the same for a last element: "[name:x, id:]"
			// becomes "[name:x, id:""]".
			String p = Arrays.toString(params).replaceAll(":\\s*,", ":\"\",");
			p = p.replaceAll(":\\s*]", ":\"\"]");
			sb.append(", params:");
			sb.append(p);
		}

		sb.append("\n_____________________________________________________________________________");
		Log.e("MonitorAgent", sb.toString());
	}

	private static void log(final Context context, final Configuration conf, LogEvent event) {

        // Defaults to true, so when foreground state can't be read the message is not tagged as
        // background.
        boolean isInForeground = true;

		try {
			isInForeground = Foreground.get().isForeground();
		} catch (IllegalStateException | NullPointerException e) {
			Log.d(TAG, "Can't detect parent application foreground state");
		}

        String message = event.getName() + " " + Arrays.toString(event.getProperties());
        if (!isInForeground) message += " (application in background)";

        // This console line always holds every property; the exclusion filter below applies only
        // to the string sent over the network or queued.
        Log.i(TAG, message);

        boolean isEventParamSetAllow = true;
        String stringEventParam = "";

		// For API calls, any property starting with an excluded prefix, compared
		// case-insensitively, is dropped from the forwarded string.
		if (event.getName() != null && event.getName().startsWith("VDC_API CALL: ")) {
			List<String> paramsPropList = new ArrayList<>();
			if (event.getProperties() != null) {
				if (event.getProperties().length > 0) {
					for (String item : event.getProperties()) {
						for (String exclude : DebugNetworkService.EXCLUDED_DEBUG_PROPERTIES) {
							if (item.toLowerCase().startsWith(exclude.toLowerCase())) {
								isEventParamSetAllow = false;
							}
						}
						if (isEventParamSetAllow) {
							paramsPropList.add(item);
						}
						// Reset for each item, so one excluded property does not drop the ones
						// after it.
						isEventParamSetAllow = true;
					}
				}
			}
			stringEventParam = event.getName() + " " + Arrays.toString(paramsPropList.toArray());
		} else {
			stringEventParam = event.getName() + " " + Arrays.toString(event.getProperties());
		}

		// Until a generated uid exists, the event is neither stored in the database nor sent.
		final String uid = MonitorAgent.getInstance().getGeneratedUid();

        if (!TextUtils.isEmpty(uid)) {
        	try {
        		// The full event is stored, not the filtered string.
        		DatabaseManager.getInstance().addLogEvent(event, conf.getInt("limit_value"));
			} catch (IllegalStateException e) {
				Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
			}

            // When logged in, events are forwarded only if debug is active. When logged out, they
            // are queued only during a login in progress; otherwise they are only stored.
            if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
            	// only forward the log events if debug is active
                if (conf.is("debug_active")) {
                	NetworkManager.sendDebug(context, uid, stringEventParam, conf);
				}
			} else {
				// only handle log request if a login action is in progress
				final boolean loginInProgress = MonitorAgent.getInstance().getLoginManager().isLoginInProgress();
				if (loginInProgress) {
					RequestQueue.getInstance().add(new RequestQueue.DebugRequest(uid, stringEventParam));
				}
			}
		}

    }

	/**
	 * Produces "d0:d1:d2:d3", e.g. "1:2:0:5".
	 */
	static String formatDataArray(SendEvent event) {
		return event.getD0() + ":" + event.getD1() + ":" + event.getD2() + ":" + event.getD3();
	}

	static String formatRegisterArray(SendEvent event) {
		return event.getR0() + ":" + event.getR1() + ":" + event.getR2() + ":" + event.getR3();
	}

	/**
	 * Retrieves the calling method's name, skipping the runtime's own frames and this method's.
	 *
	 * @return Method's name.
	 */
	public static String getMethodName() {
		// The caller is the frame after this one; the frames above it differ between runtimes
		// (Android adds VMStack). Calling this through a helper returns the helper's name instead.
		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		int caller = 1;
		while (caller < ste.length && !"getMethodName".equals(ste[caller - 1].getMethodName())) caller++;

		String methodName = "";
		if (ste.length > caller) {
			methodName = ste[caller].getMethodName();

			if (!TextUtils.isEmpty(methodName)) {
				methodName = getFormattedMethodName(methodName);
			}
		}

		return methodName;
	}

	/**
	 * Converts a camel case string to an underscore separated string (returns the new string).
	 *
	 * @param methodName Method's name.
	 * @return Separated string.
	 */
	private static String getFormattedMethodName(String methodName) {
		// Splits before each uppercase letter: "sendMetadata" becomes "send_metadata", and runs of
		// capitals split per letter, so "getURL" becomes "get_u_r_l".
		String[] words = methodName.split("(?=\\p{Upper})");
		StringBuilder sb = new StringBuilder();

		for (String word : words) {
			if (sb.length() != 0) {
				sb.append("_");
			}

			sb.append(word.toLowerCase());
		}

		return sb.toString();
	}

	/**
	 * Converts the hashtable that contains login data into a string array in key:value format.
	 *
	 * @see java.lang.String#format(String, Object...)
	 * @param params Hashtable of `LoginAttribute`s.
	 * @return Parameters properties as string array.
	 */
	public static String[] getLoginProperties(Map<Monitor.LoginAttribute, Object> params) {
		String[] properties;
		if (params == null || params.isEmpty()) {
			properties = new String[0];
		} else {
			properties = new String[params.size()];
			int i = 0;

			for (Map.Entry<Monitor.LoginAttribute, Object> attribute : params.entrySet()) {
				// Order follows the map's iteration order. A null value is written as "null", e.g.
				// "USER:null".
				properties[i] = String.format("%s:%s", attribute.getKey().name(), attribute.getValue());
				i++;
			}
		}

		return properties;
	}

	/**
	 * Converts an hash table into a string array in key:value format.
	 *
	 * See also: "String.format"
	 *
	 * @param params hashtable of parameters
	 * @return parameters properties as string array
	 */
	public static String[] getProperties(Map<?, String> params) {
		String[] properties;
		if (params == null || params.isEmpty()) {
			properties = new String[0];
		} else {
			properties = new String[params.size()];
			int i = 0;

			for (Map.Entry<?, String> attribute : params.entrySet()) {
				// Keys use their toString(), so any key type is accepted; null keys or values are
				// written as "null".
				properties[i] = String.format("%s:%s", attribute.getKey(), attribute.getValue());
				i++;
			}
		}

		return properties;
	}

}
