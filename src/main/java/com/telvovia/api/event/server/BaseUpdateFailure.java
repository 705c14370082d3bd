/*
 * Shared base for the failure events below, holding either a message and code or a wrapped
 * throwable.
 */
package com.telvovia.api.event.server;

public abstract class BaseUpdateFailure {

    private String message;
    private int code;

    private Throwable throwable;

    /**
     * Message-and-code shape: getException returns null.
     */
    BaseUpdateFailure(String message, int code) {
        this.message = message;
        this.code = code;
    }

    /**
     * Cause shape: code is always 0 and the message is read from the throwable, so it may be null,
     * and a null argument throws NullPointerException.
     */
    BaseUpdateFailure(Throwable throwable) {
        this.code= 0;
        this.throwable = throwable;
        this.message = throwable.getMessage();
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public Throwable getException() {
        return this.throwable;
    }
}
