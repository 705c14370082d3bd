/*
 * Event posted by TuningService with the result of a get call, carrying the body text and ETag on
 * success.
 */
package com.telvovia.api.service.tuning.event;

public class GetTuningResponse {


    String response;
    boolean success;
    String eTag;

    public GetTuningResponse(boolean success, String response, String eTag) {
        this.response = response;
        this.success = success;
        this.eTag = eTag;
    }

    /**
     * Failure form: response and eTag stay null.
     */
    public GetTuningResponse(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "GetTuningResponse{" +
                "eTag='" + eTag + '\'' +
                ", success=" + success +
                ", response='" + response + '\'' +
                '}';
    }
}
