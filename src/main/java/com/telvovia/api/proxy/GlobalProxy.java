/*
 * Sends an explicit intent to the proxy service's ProxyIntentService asking it to apply a global
 * proxy host and port. The request is fire-and-forget, so the caller learns nothing about whether
 * the proxy was applied.
 */
package com.telvovia.api.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GlobalProxy {

    /**
     * Asks the proxy service to set the global proxy host and port
     */
    public static void setGlobalProxy(Context c, String host, int port)
    {
        try {
            Intent proxyIntent = new Intent();
            proxyIntent.setComponent(new ComponentName("com.telvovia.proxyservice","com.telvovia.proxyservice.ProxyIntentService"));
            proxyIntent.setAction("com.telvovia.proxyservice.action.SET_PROXY");
            proxyIntent.putExtra("com.telvovia.proxyservice.extra.HOST", host);
            proxyIntent.putExtra("com.telvovia.proxyservice.extra.PORT", port);
            c.startService(proxyIntent);
        } catch (Exception e) {
            // Any exception from building or starting the intent, such as the service being
            // absent, is logged here and not rethrown.
            Log.e("GlobalProxy", "setGlobalProxy: ", e);
        }
    }
}
