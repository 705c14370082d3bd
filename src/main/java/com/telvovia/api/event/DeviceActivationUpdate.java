package com.telvovia.api.event;

/**
 * Event reporting a device activation attempt through one of two constructors. The first carries
 * the duration and expiry strings with a success flag and leaves the reason null and the code at
 * 0. The second carries the flag with a reason and code and leaves the duration and expiry null.
 */
public class DeviceActivationUpdate {

    String duration;
    String expiry;
    boolean successful;
    String reason;
    int code;

    public DeviceActivationUpdate(String duration, String expiry, boolean successful) {
        this.duration = duration;
        this.expiry = expiry;
        this.successful = successful;
    }

    public DeviceActivationUpdate(boolean successful, String reason, int code) {
        this.successful = successful;
        this.reason = reason;
        this.code = code;
    }

    public String getDuration() {
        return duration;
    }

    public String getExpiry() {
        return expiry;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Prints every field, so whichever constructor was used, the unset fields show as null or
        // 0.
        return "DeviceActivationUpdate{" +
                "code=" + code +
                ", duration='" + duration + '\'' +
                ", expiry='" + expiry + '\'' +
                ", successful=" + successful +
                ", reason='" + reason + '\'' +
                '}';
    }
}
