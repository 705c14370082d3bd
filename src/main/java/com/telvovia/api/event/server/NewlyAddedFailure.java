/*
 * Failure event for newly added assets, built from a message and code or from an exception.
 */
package com.telvovia.api.event.server;

public class NewlyAddedFailure extends BaseUpdateFailure {
    public NewlyAddedFailure(String message, int code) {
        super(message, code);
    }

    public NewlyAddedFailure(Exception exception) {
        super(exception);
    }
}
