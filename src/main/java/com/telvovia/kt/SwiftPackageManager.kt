/*
 * Asks a separate software updater app to perform a software check by starting its named component
 * with an explicit action intent.
 */
package com.telvovia.kt

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

fun PackageManager.checkForSwiftUpdate(context: Context) {
    val intent = Intent()
    intent.component = ComponentName("com.telvovia.softwareupdater", "com.telvovia.softwareupdater.service.SoftwareUpdateReceiver")
    intent.action = "com.telvovia.action.PERFORM_SOFTWARE_CHECK"
    context.startService(intent)

}
