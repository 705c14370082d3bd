// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3, not served here): only what
// com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor calls.
package com.google.ads.interactivemedia.v3.api;

/** An error of the SDK: its kind, its code (with a number) and a message. */
public class AdError extends Exception {
    public enum AdErrorType { LOAD }

    public enum AdErrorCode {
        STREAM_INITIALIZATION_FAILED(1020);

        private final int number;

        AdErrorCode(int number) {
            this.number = number;
        }
    }

    private final AdErrorType errorType;
    private final AdErrorCode errorCode;

    public AdError(AdErrorType errorType, AdErrorCode errorCode, String message) {
        super(message);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public AdErrorType getErrorType() {
        return errorType;
    }

    public AdErrorCode getErrorCode() {
        return errorCode;
    }

    public int getErrorCodeNumber() {
        return errorCode.number;
    }

    @Override
    public String toString() {
        return "AdError [errorType: " + errorType + ", errorCode: " + errorCode + ", message: " + getMessage() + "]";
    }
}
