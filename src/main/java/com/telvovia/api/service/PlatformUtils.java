/*
 * Decides isStb: true when this app is itself the launcher package named in the code, or when that
 * package is installed on the device; false otherwise.
 */
package com.telvovia.api.service;

import android.content.Context;
import android.content.pm.PackageManager;

public class PlatformUtils {
    public static boolean isStb(Context ctx) {
        if (ctx.getPackageName().equals("com.telvovia.swiftlauncher")) {
            return true;
        }
        try {
            ctx.getPackageManager().getPackageInfo("com.telvovia.swiftlauncher", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }
}
