/*
 * Failure event for a channels request, built from a message and code or from an exception.
 */
package com.telvovia.api.event.server;

public class ChannelsFailure extends BaseUpdateFailure {
    public ChannelsFailure(String message, int code) {
        super(message, code);
    }

    public ChannelsFailure(Exception exception) {
        super(exception);
    }
}
