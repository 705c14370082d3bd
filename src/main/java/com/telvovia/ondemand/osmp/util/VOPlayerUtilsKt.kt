@file:JvmName("VOPlayerUtilsKt")

package com.telvovia.ondemand.osmp.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.io.IOException

@SuppressLint("SdCardPath")
fun getUserNativeLibPath(context: Context): String {
    val pkgname = context.packageName;
    // This default is used only if the package lookup fails; otherwise dataDir/lib replaces it.
    var nativeLibPath = "/data/data/$pkgname/lib/";
    try {
        val packageInfo1 = context.packageManager.getPackageInfo(pkgname, 0);
        nativeLibPath = packageInfo1.applicationInfo.dataDir + "/lib/";
    } catch (ex: PackageManager.NameNotFoundException) {
    }
    // The directory counts as present only if it exists and can be listed. An empty but listable
    // directory still counts.
    var isExist = false;
    val libPath = File(nativeLibPath);
    if (libPath.exists()) {
        val files = libPath.listFiles();
        if (files != null) {
            isExist = true;
        }
    }
    // Fall back to the native library dir when <dataDir>/lib is missing or unreadable.
    if (!isExist) try {
        val packageInfo = context.packageManager.getPackageInfo(pkgname, 0);
        nativeLibPath = packageInfo.applicationInfo.nativeLibraryDir + "/";
    } catch (ex: PackageManager.NameNotFoundException) {
    }
    // Every returned path ends with a slash, so file names can be appended directly.
    return nativeLibPath;
}

// Reads a single chunk of at most [initial] bytes; unread bytes stay zero.
public fun Context.getBytesForAsset(fileName: String, initial: Int = 32768): ByteArray {
    val buf = ByteArray(initial);
    try {
        val `is` = assets.open(fileName);
        `is`.read(buf);
        `is`.close();
    } catch (ex: IOException) {
        ex.printStackTrace();
    }
    return buf;
}
