/*
 * Failure event for new-release loading, built from a message and code or from an exception.
 */
package com.telvovia.api.event.server;

public class NewReleaseFailure extends BaseUpdateFailure {
    public NewReleaseFailure(String message, int code) {
        super(message, code);
    }

    public NewReleaseFailure(Exception exception) {
        super(exception);
    }
}
