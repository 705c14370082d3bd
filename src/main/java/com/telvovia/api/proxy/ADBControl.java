package com.telvovia.api.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Class that communicates to the system proxy service and allows the enabling/disabling of ADB
 */
public class ADBControl {

    /**
     * Asks the proxy service to enable or disable ADB
     */
    public static void setADBEnabled(Context c, boolean enabled){

        Log.d("ADBControl", "setADBEnabled: ");

        // Pass the component explicitly so the intent is delivered to the Proxy Service.
        Intent proxyIntent = new Intent();
        proxyIntent.setComponent(new ComponentName("com.telvovia.proxyservice","com.telvovia.proxyservice.ProxyIntentService"));
        proxyIntent.setAction("com.telvovia.proxyservice.action.SET_ADB");
        proxyIntent.putExtra("com.telvovia.proxyservice.action.ENABLED_EXTRA", enabled);
        // Any exception from startService reaches the caller, since there is no catch here, and
        // nothing reports whether ADB actually changed.
        c.startService(proxyIntent);
    }


}
