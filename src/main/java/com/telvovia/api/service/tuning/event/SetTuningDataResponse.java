package com.telvovia.api.service.tuning.event;

public class SetTuningDataResponse {

    boolean success;

    public SetTuningDataResponse(boolean b) {
        success = b;
    }
}
