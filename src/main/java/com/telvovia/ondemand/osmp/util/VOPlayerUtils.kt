package com.telvovia.ondemand.osmp.util

import android.content.Context
import android.util.Log
import com.telvinex.OSMPPlayer.VOCommonPlayer
import com.telvinex.OSMPPlayer.VOOSMPInitParam
import com.telvinex.OSMPPlayer.VOOSMPType
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl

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
            // init runs only after the context and library path are set on param, so the engine
            // loads its native libraries from that path. Each step's result is logged, and the
            // player is returned whatever init reports.
            val err = init(type, param);
            Log.d("VOPlayerUtils", "initVOSDK: init " + err.name);
        }

    @JvmStatic
    fun setLicence(c: Context, player: VOCommonPlayer, fileName: String) {
        val licenseBuf = c.getBytesForAsset(fileName);
        player.run {
            // The buffer has a fixed size and its trailing bytes are zero when the licence asset
            // is shorter.
            val err = setLicenseContent(licenseBuf);
            Log.d("VOPlayerUtils", "initVOSDK: setLicenceContent ${err.name}");
        }
    }

    @JvmStatic
    fun setDrm(c: Context, player : VOCommonPlayer, serverInfo : VOOSMPVerificationInfo) {
        val voDRM ="voDRM_Lannebex_AES128_S43";
        val voGetDRMAPI = "voGetLannebexDRMAPI";

        // Set the DRM library used to play encrypted titles
        var err = player!!.setDRMLibrary(voDRM, voGetDRMAPI);
        Log.d("VOPlayerUtils", "initVOSDK: setDRMLibrary " + err.name);
        // The SDK writes its security data into the application's cache folder.
        val cacheFolder = c.cacheDir;

        // Every setter runs in turn; a failure in one is logged and the next setter still runs.
        err = player!!.setDRMFilePath(cacheFolder.absolutePath);
        Log.d("VOPlayerUtils", "initVOSDK: setDRMFilePath " + err.name);
        err = player!!.setDRMVerificationInfo(serverInfo);
        Log.d("VOPlayerUtils", "initVOSDK: setDRMVerificationInfo " + err.name);
    }
}
