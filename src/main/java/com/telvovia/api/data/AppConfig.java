/*
 * A Serializable value for one application: id, display name, icon URL, package name and whether
 * it is the primary one. It has only getters, so its values come from deserialization. toString
 * prints every field for logging.
 */
package com.telvovia.api.data;

import java.io.Serializable;

/**
 * An application offered by the site (config "applications" and the allowed-apps list), filled by
 * Gson by field name.
 */
public class AppConfig implements Serializable {

    /**
     * Serialized instances can only be read back while this id stays the same.
     */
    private static final long serialVersionUID = 3395164813212407326L;

    private int appId;
    private String name;
    private String iconUrl;
    private String packageName;
    private boolean primary;

    public int getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public String toString() {
        return "AppConfig{" +
                "appId=" + appId +
                ", name='" + name + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", packageName='" + packageName + '\'' +
                ", primary=" + primary +
                '}';
    }
}
