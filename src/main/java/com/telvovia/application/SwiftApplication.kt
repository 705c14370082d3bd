/*
 * Reports every activity resume and pause to a restart service in the launcher package by starting
 * it with an APP_CHECK_IN or APP_CHECK_OUT intent. Registration happens in onCreate, so subclasses
 * that override it must call super. Check-in intents carry the activity class name and an app
 * category read from the application's manifest metadata, which may be replaced by one from the
 * activity's launch intent. They also carry a reboot-delay flag taken from the activity's own
 * metadata.
 */
package com.telvovia.application

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.util.Log
import androidx.annotation.CallSuper
import androidx.core.content.ContextCompat

open class SwiftApplication : Application() {
    @CallSuper
    override fun onCreate() {
        super.onCreate()
        this.registerActivityLifecycleCallbacks(callbacks)
    }

    /**
     * Only resume and pause are forwarded; the other lifecycle callbacks are left empty.
     */
    private val callbacks:ActivityLifecycleCallbacks = object : ActivityLifecycleCallbacks{
        override fun onActivityPaused(activity: Activity?) {
            activity?.let {
                checkOutRestartService(activity)
            }
        }

        override fun onActivityResumed(activity: Activity?) {
            activity?.let {
                checkInRestartService(activity)
            }

        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityDestroyed(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    }

    private fun checkInRestartService(activity: Activity){
        val intent = Intent()
        intent.component = ComponentName(LAUNCHER_PACKAGE,RESTART_SERVICE)
        intent.action = "APP_CHECK_IN"

        val activityName = activity.componentName
        intent.putExtra("ACTIVITY_NAME",activityName.className)
        Log.d(TAG,"package:${activity.packageName} class: ${activityName.className}")
        try {
            // get the category from the manifest
            val category = activity.packageManager.getApplicationInfo(
                    activity.packageName,
                    PackageManager.GET_META_DATA
            ).metaData?.getString("applicationCategory")
            // With no applicationCategory metadata, no APP_CATEGORY extra is added at all; the
            // MISC fallback applies only when the package lookup fails.
            category?.let {
                // the category isn't null so get the new category from the intent
                val newCategory = activity.intent.getStringExtra("applicationCategory")
                Log.d(TAG, "newCategory= $newCategory category=$category")
                // check if the new category isnt null and if the old category is media
                //If the old category is media then we want to use the new category
                if (newCategory != null && (category == "MEDIA")) {
                    // Example: manifest category MEDIA with a launch extra SPORTS sends SPORTS,
                    // while manifest GAMES with the same extra keeps GAMES.
                    intent.putExtra("APP_CATEGORY", newCategory)
                } else { // otherwise we use the old category
                    intent.putExtra("APP_CATEGORY", category)
                }
            }
        }catch (notFound: PackageManager.NameNotFoundException) {
            intent.putExtra("APP_CATEGORY", "MISC")
        }catch (exception : TransactionTooLargeException){
            // This failure is only logged, and the intent goes out without a category.
            Log.w(TAG, "getApplicationInfo error: $exception")
        }
        try {
            // Uses the application's packageManager rather than the activity's; a failed lookup
            // skips only the reboot flag, and the check-in is still sent.
            val activityInfo = packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
            val newCategory = activity.intent.getStringExtra("applicationCategory")
            // Activities launched with the NOTICES category never set REBOOT_DELAY, whatever their
            // metadata says.
            if(newCategory!= "NOTICES" && activityInfo != null){
                activityInfo.apply {
                    metaData?.let {
                        if(it.getBoolean("blocksReboot",false)){
                            intent.putExtra("REBOOT_DELAY",true)
                        }
                    }
                }
            }
        }catch (exception: PackageManager.NameNotFoundException){
            Log.d(TAG, "Exception:", exception)
        }

        // On Android 8 and later this requires the restart service to call startForeground
        // promptly; earlier versions fall back to a plain startService.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun checkOutRestartService(activity: Activity){
        val intent = Intent()
        intent.component = ComponentName(LAUNCHER_PACKAGE, RESTART_SERVICE)
        intent.action = "APP_CHECK_OUT"
        val activityName = activity.componentName
        intent.putExtra("ACTIVITY_NAME",activityName.className)
        // Check-out sends only the class name, with no category or reboot data.
        ContextCompat.startForegroundService(this, intent)
    }

    companion object {
        private const val TAG = "SwiftApplication"
        private const val LAUNCHER_PACKAGE = "com.telvovia.swiftlauncher"
        private const val RESTART_SERVICE = "com.telvovia.restart.RestartService"
    }
}
