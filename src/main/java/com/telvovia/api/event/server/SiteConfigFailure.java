/*
 * Failure event for site configuration, built from a message and code or from an exception.
 */
package com.telvovia.api.event.server;

public class SiteConfigFailure extends BaseUpdateFailure {
    public SiteConfigFailure(String message, int code) {
        super(message, code);
    }

    public SiteConfigFailure(Exception ex) {
        super(ex);
    }
}
