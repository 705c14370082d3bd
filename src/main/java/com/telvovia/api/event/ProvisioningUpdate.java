package com.telvovia.api.event;

/**
 * Event reporting a provisioning request: a success flag with a code and an expiry string, all
 * fixed at construction and read through getters.
 */
public class ProvisioningUpdate {

    String code;
    String expiry;
    boolean success;

    public ProvisioningUpdate(boolean success, String code, String expiry) {
        this.code = code;
        this.expiry = expiry;
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public String getExpiry() {
        return expiry;
    }

    public boolean isSuccess() {
        return success;
    }
}
