/*
 * Event posted by TuningService telling whether a set call succeeded.
 */
package com.telvovia.api.service.tuning.event;

public class SetTuningDataResponse {

    boolean success;

    public SetTuningDataResponse(boolean success) {
        this.success = success;
    }
}
