package com.telvovia.api.event;

/**
 * An event broadcast to indicate whether the request to provision the device against a particular
 * location worked or failed.
 */
public class ProvisioningResult {

    boolean success;
    String location;

    /**
     * location is stored whether or not success is true.
     */
    public ProvisioningResult(boolean success, String location) {
        this.location = location;
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getLocation() {
        return location;
    }
}
