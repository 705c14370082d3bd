/*
 * Outcome of a device activation. On success it holds a duration and an expiry string, otherwise a
 * reason text and a numeric reason code; the constructor used chooses which.
 */
package com.telvovia.api.event.server;

public class DeviceActivationResult {

    String duration;
    String expiry;
    String reason;
    int reasonCode;
    boolean success;

    /**
     * Leaves reason null and reasonCode 0.
     */
    public DeviceActivationResult(boolean success, String duration, String expiry) {

        this.success = success;
        this.duration = duration;
        this.expiry = expiry;
    }

    /**
     * Leaves duration and expiry null. The flag is passed in, so this shape is not forced to mean
     * failure.
     */
    public DeviceActivationResult(boolean success, String reason, int reasonCode) {

        this.reason = reason;
        this.reasonCode = reasonCode;
        this.success = success;
    }

    public String getDuration() {
        return duration;
    }

    public String getExpiry() {
        return expiry;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
