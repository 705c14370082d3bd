/*
 * Describes how mobile devices are admitted, as a mode string and an activation duration. Both are
 * fixed at construction because there are no setters. The mode is stored as given, and nothing
 * here checks it against the MODE_ constants.
 */
package com.telvovia.api.data;

import java.io.Serializable;

public class MobileDevices implements Serializable {

    /**
     * Compare modes to these with equals, not ==.
     */
    public static final String MODE_OPEN = "open";
    public static final String MODE_PMS = "pms";
    public static final String MODE_ACTIVATE = "activate";

    private static final long serialVersionUID = 7828339384758975493L;

    String activeDuration;
    String mode;

    public MobileDevices(String activeDuration, String mode) {
        this.activeDuration = activeDuration;
        this.mode = mode;
    }

    public String getActiveDuration() {
        return activeDuration;
    }

    public String getMode() {
        return mode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MobileDevices{");
        sb.append("activeDuration='").append(activeDuration).append('\'');
        sb.append(", mode='").append(mode).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
