/*
 * Outcome of a provisioning code request: a success flag with the code and its expiry string, all
 * fixed at construction.
 */
package com.telvovia.api.event.server;

public class ProvisioningCodeResult {

    String provisioningCodeExpiry;
    String provisioningCode;
    boolean sucessful;

    /**
     * This is the only constructor, so there is no reason text or result code for a failed
     * request.
     */
    public ProvisioningCodeResult(boolean sucessful, String provisioningCode, String provisioningCodeExpiry) {

        this.provisioningCode = provisioningCode;
        this.provisioningCodeExpiry = provisioningCodeExpiry;
        this.sucessful = sucessful;
    }

    public boolean isSucessful() {
        return sucessful;
    }

    public String getProvisioningCode() {
        return provisioningCode;
    }

    public String getProvisioningCodeExpiry() {
        return provisioningCodeExpiry;
    }
}
