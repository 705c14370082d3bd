/*
 * A mutable request body. firmware and packages start out non-null, so callers fill them through
 * getFirmware().setVersion and getPackages().add instead of replacing them. PackageInfo holds one
 * package's name, version name and version code.
 */
package com.telvovia.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body of api/device/{id}/versions: the firmware version and the installed packages.
 */
public class Versions {

    /**
     * Created eagerly, so getFirmware never returns null on an instance made with new.
     */
    private Firmware firmware = new Firmware();
    private List<PackageInfo> packages = new ArrayList<>();

    public Firmware getFirmware() {
        return firmware;
    }

    /**
     * Returns the live list, so adding to it changes the body that is sent.
     */
    public List<PackageInfo> getPackages() {
        return packages;
    }

    public static class Firmware {
        private String version;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    public static class PackageInfo {
        private String packageName;
        private String versionName;
        private int versionCode;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }
    }
}
