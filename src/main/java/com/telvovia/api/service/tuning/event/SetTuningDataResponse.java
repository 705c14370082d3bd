package com.telvovia.api.service.tuning.event;

public class SetTuningDataResponse {

    public SetTuningDataResponse(boolean b) {
    }
}
