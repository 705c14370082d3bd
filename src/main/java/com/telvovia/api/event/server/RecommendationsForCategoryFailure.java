/*
 * Failure event for category recommendations, built from a message and code or from an exception.
 */
package com.telvovia.api.event.server;

public class RecommendationsForCategoryFailure extends BaseUpdateFailure {
    public RecommendationsForCategoryFailure(String message, int code) {
        super(message, code);
    }

    public RecommendationsForCategoryFailure(Exception exception) {
        super(exception);
    }
}
