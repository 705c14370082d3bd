/*
 * Builds and sets up a player engine for this app. createPlayer finds the native library folder
 * with getUserNativeLibPath and passes it, with the context, to the engine's init. setLicence
 * sends an asset's bytes, read by getBytesForAsset, to the player as license content. setDrm gives
 * the player a DRM library, the cache folder and the caller's verification info. Each call's error
 * code is only logged, so setup carries on after a failure, and a player from createPlayer must
 * exist before setLicence or setDrm can be called.
 */
@file:JvmName("VOPlayerUtilsKt")

package com.telvovia.ondemand.osmp.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.telvinex.OSMPPlayer.VOCommonPlayer
import com.telvinex.OSMPPlayer.VOOSMPInitParam
import com.telvinex.OSMPPlayer.VOOSMPType
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl
import java.io.File
import java.io.IOException

object VOPlayerUtils {
    @JvmStatic
    fun createPlayer(c: Context): VOCommonPlayer =
        VOCommonPlayerImpl().apply {
            // Get the path of dynamic library.
            val userLibPath = getUserNativeLibPath(c);
            val type = VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;
            val param = VOOSMPInitParam();
            val err1 = param.setContext(c);
            Log.d("VOPlayerUtils", "initVOSDK: setContext  " + err1.name);
            val err2 = param.setLibraryPath(userLibPath);
            Log.d("VOPlayerUtils", "initVOSDK: setLibraryPath " + userLibPath + " - " + err2.name);
            // Inside apply, init belongs to the new VOCommonPlayerImpl, and that instance is
            // returned whatever error init reports.
            val err = init(type, param);
            Log.d("VOPlayerUtils", "initVOSDK: init " + err.name);
        }

    @JvmStatic
    fun setLicence(c: Context, player: VOCommonPlayer, fileName: String) {
        // The buffer always holds the default 32768 bytes; if the asset cannot be opened, the
        // IOException is caught inside getBytesForAsset and a buffer of zeros is passed on.
        val licenseBuf = c.getBytesForAsset(fileName);
        player.run {
            val err = setLicenseContent(licenseBuf);
            Log.d("VOPlayerUtils", "initVOSDK: setLicenceContent ${err.name}");
        }
    }

    @JvmStatic
    fun setDrm(c: Context, player : VOCommonPlayer, serverInfo : VOOSMPVerificationInfo) {
        // These are the library name and the name of its entry-point function, passed as they are
        // to setDRMLibrary.
        val voDRM ="voDRM_Lannebex_AES128_S43";
        val voGetDRMAPI = "voGetLannebexDRMAPI";

        // Set the DRM library used to play encrypted titles
        var err = player.setDRMLibrary(voDRM, voGetDRMAPI);
        Log.d("VOPlayerUtils", "initVOSDK: setDRMLibrary " + err.name);
        // The SDK writes its security data into the application's cache folder.
        val cacheFolder = c.cacheDir;

        // The absolute path is used because the SDK gets a plain string, not a File.
        err = player.setDRMFilePath(cacheFolder.absolutePath);
        Log.d("VOPlayerUtils", "initVOSDK: setDRMFilePath " + err.name);
        err = player.setDRMVerificationInfo(serverInfo);
        Log.d("VOPlayerUtils", "initVOSDK: setDRMVerificationInfo " + err.name);
    }
}

/**
 * SuppressLint silences the lint warning about the hard-coded /data/data default below.
 */
@SuppressLint("SdCardPath")
fun getUserNativeLibPath(context: Context): String {
    val pkgname = context.packageName;
    var nativeLibPath = "/data/data/$pkgname/lib/";
    try {
        val packageInfo = context.packageManager.getPackageInfo(pkgname, 0);
        nativeLibPath = packageInfo.applicationInfo.dataDir + "/lib/";
    } catch (ex: PackageManager.NameNotFoundException) {
    }
    var isExist = false;
    val libPath = File(nativeLibPath);
    if (libPath.exists()) {
        val files = libPath.listFiles();
        // listFiles returns null when the path is not a readable directory, but an empty directory
        // still counts as present; for example, dataDir /data/user/0/pkg gives
        // "/data/user/0/pkg/lib/", and each returned path ends in "/".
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
    return nativeLibPath;
}

// Reads a single chunk of at most [initial] bytes; unread bytes stay zero.
public fun Context.getBytesForAsset(fileName: String, initial: Int = 32768): ByteArray {
    val buf = ByteArray(initial);
    try {
        // The backticks are needed because is is a Kotlin keyword.
        val `is` = assets.open(fileName);
        `is`.read(buf);
        `is`.close();
    } catch (ex: IOException) {
        ex.printStackTrace();
    }
    return buf;
}
