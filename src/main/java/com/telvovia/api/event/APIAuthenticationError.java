package com.telvovia.api.event;

/**
 * Just a message that some operation has failed because authentication has failed.
 */
public class APIAuthenticationError {

    /**
     * Stored exactly as passed, with no null check.
     */
    private String message;

    public APIAuthenticationError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
