/*
 * Sends three kinds of fire-and-forget request to the proxy service's ProxyIntentService: set the
 * wall-clock time in milliseconds, set the time zone, and switch automatic time on or off. Each
 * method builds an intent whose action names the operation and targets the service explicitly by
 * component. It then adds a single extra and starts the service, logging instead of throwing if
 * the start fails; no result comes back to the caller.
 */
package com.telvovia.api.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimeControl {

    /**
     * Sets the system time in milliseconds using the privileged proxy service
     */
    public static void setTime(Context c, long time)
    {
        Log.d("TimeControl", "setTime() called with: c = [" + c + "], time = [" + time + "]");


        // Here the action is given to the Intent constructor rather than through setAction, which
        // has the same effect.
        Intent timeIntent = new Intent("com.telvovia.proxyservice.action.SET_TIME");
        timeIntent.setComponent(new ComponentName("com.telvovia.proxyservice","com.telvovia.proxyservice.ProxyIntentService"));
       timeIntent.putExtra("com.swiftnetowrks.proxyservice.extra.TIME_IN_MS", time);



        // Protect against the Proxy Service not being available
        try {
            // startService can throw, for example when the service is missing or the platform
            // refuses the start, so the exception is caught and logged at debug level only.
            c.startService(timeIntent);
        } catch (Exception e) {
            Log.d("TimeControl", "setTime: No Service");
        }



    }

    /**
     * Sets time zone using the privileged proxy service
     */
    public static void setTimeZone(Context c, String timeZone)
    {
        Log.d("TimeControl", "setTimeZone() called with: c = [" + c + "], timeZone = [" + timeZone + "]");
        Intent timeZoneIntent = new Intent("com.telvovia.proxyservice.action.SET_TZ");
        timeZoneIntent.setComponent(new ComponentName("com.telvovia.proxyservice","com.telvovia.proxyservice.ProxyIntentService"));

        timeZoneIntent.putExtra("com.telvovia.proxyservice.extra.TIMEZONE", timeZone);
        
        try {
            c.startService(timeZoneIntent);
        } catch (Exception e)
        {
            Log.d("TimeControl", "setTimeZone: No Service");
        }
        
        
    }

    /**
     * Enables or disables automatic time using the privileged proxy service
     */
    public static void setUseAndroidNTP(Context c, Boolean enabled)
    {
        Log.d("TimeControl", "setUseAndroidNTP() called with: c = [" + c + "], enabled = [" + enabled + "]");

        Intent ntpIntent = new Intent("com.telvovia.proxyservice.action.SET_USE_AUTO_TIME");
        ntpIntent.setComponent(new ComponentName("com.telvovia.proxyservice","com.telvovia.proxyservice.ProxyIntentService"));

        // The extra key is the same string as the action.
        ntpIntent.putExtra("com.telvovia.proxyservice.action.SET_USE_AUTO_TIME", enabled);
        
        try {
            c.startService(ntpIntent);
        } catch (Exception e)
        {
            Log.d("TimeControl", "setUseAndroidNTP: No Service");
        }
        
    }
}
