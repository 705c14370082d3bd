/*
 * Event reporting an activation-code request through one of two constructors: the first fills the
 * code and expiry, and the second fills an error code and reason.
 */
package com.telvovia.api.event;

public class ActivationCodeUpdate {

    String code;
    String expiry;
    boolean success;
    int resultCode;
    String resultReason;

    public ActivationCodeUpdate(boolean success, String code, String expiry) {
        this.code = code;
        this.expiry = expiry;
        this.success = success;
        // This form always records 200 and leaves the reason null, while the other form leaves
        // code and expiry null.
        this.resultCode = 200;
    }

    public ActivationCodeUpdate(boolean success, int resultCode, String resultReason) {
        this.resultCode = resultCode;
        this.resultReason = resultReason;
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

    public int getResultCode() {
        return resultCode;
    }

    public String getResultReason() {
        return resultReason;
    }
}
