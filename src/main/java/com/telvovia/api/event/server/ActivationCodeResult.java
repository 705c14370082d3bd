/*
 * Carries the outcome of an activation-code request: either a provisioning code with its expiry,
 * or a numeric result code with a reason. The constructor used decides which fields are filled,
 * and the rest keep Java defaults.
 */
package com.telvovia.api.event.server;

public class ActivationCodeResult {

    String provisioningCodeExpiry;
    String provisioningCode;
    boolean sucessful;
    int resultCode;
    String reason;

    /**
     * Success shape: resultCode stays 0 and reason stays null.
     */
    public ActivationCodeResult(boolean sucessful, String provisioningCode, String provisioningCodeExpiry) {

        this.provisioningCode = provisioningCode;
        this.provisioningCodeExpiry = provisioningCodeExpiry;
        this.sucessful = sucessful;
    }

    /**
     * Failure shape: both provisioning strings stay null.
     */
    public ActivationCodeResult(boolean sucessful, int resultCode, String reason) {

        this.reason = reason;
        this.resultCode = resultCode;
        this.sucessful = sucessful;
    }

    public boolean isSuccessful() {
        return sucessful;
    }

    public String getProvisioningCode() {
        return provisioningCode;
    }

    public String getProvisioningCodeExpiry() {
        return provisioningCodeExpiry;
    }

    public String getReason() {
        return reason;
    }

    public int getResultCode() {
        return resultCode;
    }
}
