/*
 * Runs one maintenance task for each incoming intent, chosen by its action string. The tasks are
 * clearing the previousWatched data of an on-demand content provider, asking a separate updater
 * app to run a software check, or switching ADB on or off. IntentService hands each intent to its
 * worker thread, and a null or unrecognised action does nothing.
 */
package com.telvovia.api.service.daily

import android.app.IntentService
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.telvovia.api.proxy.ADBControl
import com.telvovia.kt.checkForSwiftUpdate

class DailyMaintenanceService : IntentService("DailyMaintenanceService") {
    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "onHandleIntent: ")
        when(intent?.action){
            "DAILY_TIDY_UP" ->doDailyCleanup()
            "CHECK_FOR_UPDATES" -> doUpdateCheck()
            "ADB_ENABLED_START" -> startWindow()
            "ADB_ENABLED_STOP" -> endWindow()
        }

    }

    private fun startWindow(){
        Log.d(TAG, "start adb Window: ")
        ADBControl.setADBEnabled(this,true)
    }

    private fun endWindow(){
        Log.d(TAG, "end adb Window: ")
        ADBControl.setADBEnabled(this,false)
    }

    private fun doUpdateCheck(){
        packageManager.checkForSwiftUpdate(this)
    }
    private fun doDailyCleanup(){
        Log.d(TAG, "doDailyCleanup: Cleanup Time")

        // No selection is passed, so the delete is not narrowed to particular rows.
        contentResolver.delete(Uri.parse("content://com.telvovia.ondemand.provider/previousWatched"),null,null)
    }
    companion object {
        private val TAG = DailyMaintenanceService::class.java.simpleName

    }
}
