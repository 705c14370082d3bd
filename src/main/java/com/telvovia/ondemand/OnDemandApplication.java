/*
 * Sets up crash reporting and an ANR watchdog that reports only main-thread hangs. It then watches
 * registration-change broadcasts for the stay going from active to inactive. On that transition it
 * clears activation and restarts the app at StartupActivity in a fresh task.
 */
package com.telvovia.ondemand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvovia.application.SwiftApplication;
import com.telvovia.ondemand.activation.ActivationHelper;

public class OnDemandApplication extends SwiftApplication {

	/**
	 * Starts false, so only an inactive report that follows an active one triggers the reset. A
	 * first inactive report just records the state.
	 */
	private boolean isStayActive;

	@Override
	public void onCreate() {
		super.onCreate();

		FirebaseApp.initializeApp(this);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		ANRWatchDog watchdog = new ANRWatchDog();
		watchdog.setReportMainThreadOnly();
		watchdog.start();

		// Listen for registration changes to detect when the stay becomes inactive
		LocalBroadcastManager.getInstance(this).registerReceiver(stayChangedReceiver, new IntentFilter("com.telvovia.api.REGISTRATION_CHANGED"));
	}

	private BroadcastReceiver stayChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean stay_active = intent.getBooleanExtra("STAY_ACTIVE", false);
			Log.d("OnDemandApplication", "onReceive: stay is Active? - " + stay_active);
			if(!stay_active && isStayActive) {
				ActivationHelper.clearActivation(context);
				Intent startupIntent = new Intent(context, StartupActivity.class);
				// NEW_TASK is needed because the start comes from the application rather than an
				// activity. CLEAR_TASK removes the activities already open.
				startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(startupIntent);
			}
			isStayActive = stay_active;
		}
	};

}
