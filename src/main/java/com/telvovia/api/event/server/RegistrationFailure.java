/*
 * Failure event for registration, built from a message and code or from an exception.
 */
package com.telvovia.api.event.server;

public class RegistrationFailure extends BaseUpdateFailure {
    public RegistrationFailure(String message, int code) {
        super(message, code);
    }

    public RegistrationFailure(Exception ex) {
        super(ex);
    }
}
