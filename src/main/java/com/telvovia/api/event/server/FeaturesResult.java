/*
 * Holds the featured content list from a features request with a success flag. Both fields are set
 * by the constructor and can be replaced later through setters.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.FeaturedContent;

import java.util.List;

public class FeaturesResult {

    boolean success;
    List<FeaturedContent> features;

    /**
     * The list is stored by reference, not copied.
     */
    public FeaturesResult(boolean success, List<FeaturedContent> features) {

        this.success = success;
        this.features = features;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<FeaturedContent> getFeatures() {
        return features;
    }

    public void setFeatures(List<FeaturedContent> features) {
        this.features = features;
    }

    /**
     * Prints the list through its own toString, so the output length grows with the number of
     * features.
     */
    @Override
    public String toString() {
        return "FeaturesResult" + "{"
                + "success=" + success +
                ", features=" + features +
                '}';
    }
}
