package com.lannebex.vdc;

import android.content.Context;
import android.util.Log;

/**
 * Internal class that provides the interface to initialize the logger and to send logs.
 */
final class MonitorCore {

	public final static String TAG = MonitorCore.class.getSimpleName();

	/**
	 * Initializes the logger.
	 *
	 * @param context Application context.
	 */
	static void init(Context context) {
		// Only logs; no setup happens here.
		Log.d(TAG, "init() called");
	}

	/**
	 * Adds an event to the queue. If the monitor server is active, the event is saved into the database.
	 *
	 * @param context Application context.
	 * @param conf    Configuration of the library.
	 * @param event   Event to be queued.
	 */
	static void addEventToQueue(Context context, Configuration conf, SendEvent event) {

		// display the log state in the console
		if (!conf.is("monitor_server_active")) {
			MonitorLog.info(context, conf, "Event '" + event.getName() + "' not added to queue: monitor server is not active");
			return;
		}

		// Per the log message, an IllegalStateException here means the library was not
		// initialised. The event is lost, but collected data is still sent below.
		try {
			// Add all new event to the DB and increase counter
			DatabaseManager.getInstance().addEvent(event, conf.getInt("limit_value"));
		} catch (IllegalStateException e) {
			Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
		}

		// send log's data,if there are other events waiting
		if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
			// only send data if we are logged in
			NetworkManager.sendCollectedData(context);
		}
	}

	/**
	 * Starts the monitoring service.
	 *
	 * @param context  Application context.
	 * @param conf     Configuration of the library.
	 */
	static void startMonitoringService(Context context, Configuration conf) {

		// These flags only choose which messages are logged. The service is started even when all
		// of them are off.
		if (conf.is("heartbeat_active")) {
			MonitorLog.info(context, conf, "Starting heartbeat");
		}
		if (conf.is("cpu_active")) {
			MonitorLog.info(context, conf, "Starting load average check");
		}
		if (conf.is("memory_active")) {
			MonitorLog.info(context, conf, "Starting memory usage check");
		}
		if (conf.is("network_active")) {
			MonitorLog.info(context, conf, "Starting network stats check");
		}

		MonitoringService.start(context, conf.getLong("heartbeat_interval"));
	}

	/**
	 * Stops monitoring checks over CPU, memory and network, and the heartbeat.
	 *
	 * @param context Application context.
	 */
	static void stopMonitoringService(Context context) {
		MonitoringService.cancel(context);
	}

	/**
	 * Starts the location service. If the interval is zero, a single location check is done.
	 *
	 * @param context Application context.
	 * @param conf    Configuration of the library.
	 */
	static void startLocationService(Context context, Configuration conf) {
		long interval = conf.getLong("location_interval");

		// A negative interval matches neither branch, so no location check is started at all.
		if (0L < interval) {
			MonitorLog.info(context, conf, "Periodic location check (" + interval + " ms)");
			LocationService.start(context, interval);
		} else if (0L == interval) {
			MonitorLog.info(context, conf, "Single location check");
			MonitorAgent.getInstance().locationUpdate(context);
		}
	}

	/**
	 * Stops the location service.
	 *
	 * @param context Application context.
	 */
	static void stopLocationService(Context context) {
		LocationService.cancel(context);
	}
}
