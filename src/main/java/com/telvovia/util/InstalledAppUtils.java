package com.telvovia.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class InstalledAppUtils {

    /**
     * The name, version name and version code of every installed package.
     */
    public static List<PackageInfo> getInstalledAppVersions(Context context) {
        return context.getPackageManager().getInstalledPackages(0);
    }
}
