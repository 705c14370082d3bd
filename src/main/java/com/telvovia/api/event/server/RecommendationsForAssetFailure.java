/*
 * Failure event for asset recommendations, built from a message and code or from an exception.
 */
package com.telvovia.api.event.server;

public class RecommendationsForAssetFailure extends BaseUpdateFailure {
    public RecommendationsForAssetFailure(String message, int code) {
        super(message, code);
    }

    public RecommendationsForAssetFailure(Exception exception) {
        super(exception);
    }
}
