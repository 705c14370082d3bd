/*
 * Carries a device's activation period as two text values, a duration and an end point, kept
 * exactly as given with no parsing or checks. The fields are package-private, so same-package code
 * and reflection-based readers can set them directly without the setters.
 */
package com.telvovia.api.data;

public class DeviceActivation {
    String activeDuration;
    String activeUntil;

    public String getActiveDuration() {
        return activeDuration;
    }

    public void setActiveDuration(String activeDuration) {
        this.activeDuration = activeDuration;
    }

    public String getActiveUntil() {
        return activeUntil;
    }

    public void setActiveUntil(String activeUntil) {
        this.activeUntil = activeUntil;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeviceActivation{");
        sb.append("activeDuration='").append(activeDuration).append('\'');
        sb.append(", activeUntil='").append(activeUntil).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
