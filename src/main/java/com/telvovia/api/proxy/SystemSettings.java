/*
 * Forwards a global setting write to the privileged proxy service through an explicit intent. The
 * boolean overload turns its value into 1 or 0 and delegates to the int overload. The int overload
 * packs the name, the value as a decimal string, and fixed "int" and "GLOBAL" extras, then starts
 * the service without waiting for a result.
 */
package com.telvovia.api.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SystemSettings {

    /**
     * Set an arbitrary global setting using the privileged service
     */
    public static void setGlobalSetting(Context ctx, String name, int value)
    {
        Log.d("SystemSettings", "setGlobalSetting() called with: ctx = [" + ctx + "], name = [" + name + "], value = [" + value + "]");

        try {

            Intent settingIntent = new Intent();
            settingIntent.setComponent(new ComponentName("com.telvovia.proxyservice","com.telvovia.proxyservice.ProxyIntentService"));
            settingIntent.setAction("com.telvovia.proxyservice.action.SET_SYSTEM_SETTING");
            settingIntent.putExtra("system_setting_name", name);
            // The value travels as text, so 42 is sent as "42"; the two extras after it always
            // carry the same fixed strings.
            settingIntent.putExtra("system_setting_value", String.valueOf(value));
            settingIntent.putExtra("system.setting_value", "int");
            settingIntent.putExtra("system.setting_scope","GLOBAL");
            ctx.startService(settingIntent);
        } catch (Exception e) {
            Log.e("SystemSettings", "setGlobalSetting: ", e);
        }

    }

    /**
     * Set an arbitrary global boolean system setting, stored as 1 or 0
     */
    public static void setGlobalSetting(Context ctx, String name, boolean value)
    {
        Log.d("SystemSettings", "setGlobalSetting() called with: ctx = [" + ctx + "], name = [" + name + "], value = [" + value + "]");
       // true is sent as 1 and false as 0, and the request then takes exactly the same path as an
       // int setting.
       setGlobalSetting(ctx, name, value ? 1 : 0);
    }

}
