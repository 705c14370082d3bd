package com.telvovia.kt

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.telvovia.api.service.daily.DailyMaintenanceService
import java.util.Calendar

/**
 * Daily tidy-up near 02:00. At 14:30 the hour 14 is past 2, so the first trigger is tomorrow at
 * 02:00.
 */
fun scheduleMaintenanceAlarm(context: Context): Unit = with(context) {
    Log.d(TAG, "scheduleMaintenanceAlarm: ")
    val currentHour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
    // set the time for the alarm to go off
    val calendar = Calendar.getInstance().apply{
        timeInMillis = System.currentTimeMillis()
        set(Calendar.HOUR_OF_DAY, DEFAULT_HOUR_OF_DAY)
        set(Calendar.MINUTE,0)
    }
    // if it is already past the default hour of day
    // then move the alarm to the next day
    if(currentHour > DEFAULT_HOUR_OF_DAY){
        calendar.add(Calendar.DATE,1)
    }

    // set the intent
    val intent = Intent(this, DailyMaintenanceService::class.java).apply {
        action = "DAILY_TIDY_UP"
    }


    // check if pendingintent with the flag exists
    if(PendingIntent.getService(this,0,intent,PendingIntent.FLAG_NO_CREATE) == null){
        Log.i(TAG, "scheduleMaintenanceAlarm: Creating Alarm")
        val pendingIntent = PendingIntent.getService(this, 0,intent,0)

        val mgr = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Inexact and RTC, so delivery may drift and does not wake a sleeping device.
        mgr.setInexactRepeating(
                AlarmManager.RTC,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                pendingIntent
        )
    }

}

fun cancelMaintenanceAlarm(context: Context): Unit = with(context) {
    Log.d(TAG, "cancelMaintenanceAlarm: ")

    // set the intent
    val intent = Intent(this, DailyMaintenanceService::class.java).apply {
        action = "DAILY_TIDY_UP"
    }


    // check if pendingintent with the flag exists
    if(PendingIntent.getService(this,0,intent,PendingIntent.FLAG_NO_CREATE) != null){
        Log.i(TAG, "cancelMaintenanceAlarm: CancelingAlark")
        val pendingIntent = PendingIntent.getService(this, 0,intent,0)

        val mgr = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        mgr.cancel(pendingIntent)
        // so that the check above finds none and scheduleMaintenanceAlarm creates it again
        pendingIntent.cancel()
    }

}

/**
 * Opens the 02:00–04:00 window. Before 04:00 today's 02:00 trigger is kept, so at 03:00 it fires
 * at once.
 */
fun scheduleADBWindowStartAlarm(context: Context): Unit = with(context) {
    Log.d(TAG, "scheduleADBWindowStartAlarm: ")
    val currentHour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
    // set the time for the alarm to go off
    val calendar = Calendar.getInstance().apply{
        timeInMillis = System.currentTimeMillis()
        set(Calendar.HOUR_OF_DAY, DEFAULT_HOUR_OF_DAY)
        set(Calendar.MINUTE,0)
    }

    // if the window has already closed (from 04:00 on)
    // then move the alarm to the next day
    if(currentHour >= LATEST_START_HOUR){
        calendar.add(Calendar.DATE,1)
    }

    // set the intent
    val intent = Intent(this, DailyMaintenanceService::class.java).apply {
        action = "ADB_ENABLED_START"
    }


    // check if pendingintent with the flag exists
    if(PendingIntent.getService(this,0,intent,PendingIntent.FLAG_NO_CREATE) == null){
        val pendingIntent = PendingIntent.getService(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        val mgr = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Exact daily repeat, unlike the inexact tidy-up alarm.
        mgr.setRepeating(
                AlarmManager.RTC,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                pendingIntent
        )
    }
}

/**
 * Closes the window at 04:00. At 05:00 the first trigger is tomorrow; during the 4 o'clock hour it
 * fires at once.
 */
fun scheduleADBWindowStopAlarm(context: Context): Unit = with(context) {
    Log.d(TAG, "scheduleADBWindowStopAlarm: ")
    val currentHour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
    // set the time for the alarm to go off
    val calendar = Calendar.getInstance().apply{
        timeInMillis = System.currentTimeMillis()
        set(Calendar.HOUR_OF_DAY, LATEST_START_HOUR)
        set(Calendar.MINUTE,0)
    }

    // if it is already past the latest start hour
    // then move the alarm to the next day
    if(currentHour > LATEST_START_HOUR){
        calendar.add(Calendar.DATE,1)
    }

    // set the intent
    val intent = Intent(this, DailyMaintenanceService::class.java).apply {
        action = "ADB_ENABLED_STOP"
    }


    // check if pendingintent with the flag exists
    if(PendingIntent.getService(this,0,intent,PendingIntent.FLAG_NO_CREATE) == null){
        val pendingIntent = PendingIntent.getService(this, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT)

        val mgr = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        mgr.setRepeating(
                AlarmManager.RTC,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                pendingIntent
        )
    }

}


private val TAG = "Context"
private val DEFAULT_HOUR_OF_DAY = 2

private val LATEST_START_HOUR = 4
