/*
 * Carries the ok flag of a dismiss reply, set at construction and shown by toString.
 */
package com.telvovia.api.data.messaging;

public class DismissResponse {

    public boolean ok;

    public DismissResponse(boolean ok) {
        this.ok = ok;
    }

    @Override
    public String toString() {
        return "DismissResponse{" +
                "ok=" + ok +
                '}';
    }
}
