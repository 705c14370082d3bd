/*
 * Failure event for an asset search, built from a message and code or from an exception.
 */
package com.telvovia.api.event.server;

public class SearchAssetsFailure extends BaseUpdateFailure {
    public SearchAssetsFailure(String message, int code) {
        super(message, code);
    }

    public SearchAssetsFailure(Exception ex) {
        super(ex);
    }
}
