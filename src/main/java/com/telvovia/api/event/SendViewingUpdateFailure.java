package com.telvovia.api.event;

/**
 * Event reporting a failed viewing update with an error code, a message and the viewing's uuid,
 * all fixed at construction and printed together by toString.
 */
public class SendViewingUpdateFailure {

    /**
     * Public constants for the case where the viewing has already stopped; this message goes with
     * the 400 code below.
     */
    public static final String VIEWING_STOPPED_MSG = "Cannot update a viewing once it has been stopped";
    public static final int VIEWING_STOPPED_CODE = 400;

    private int errorCode;
    private String message;
    private String uuid;


    public SendViewingUpdateFailure(int code, String message, String uuid) {
        this.errorCode = code;
        this.message = message;
        this.uuid = uuid;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "SendViewingUpdateFailure{" +
                "errorCode=" + errorCode + ", message=" +
                message + ", uuid=" +
                uuid +
                '}';
    }
}
