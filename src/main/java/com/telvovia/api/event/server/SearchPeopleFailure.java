/*
 * Failure event for a people search, built from a message and code or from an exception.
 */
package com.telvovia.api.event.server;

public class SearchPeopleFailure extends BaseUpdateFailure {
    public SearchPeopleFailure(String message, int code) {
        super(message, code);
    }

    public SearchPeopleFailure(Exception ex) {
        super(ex);
    }
}
