/*
 * Event carrying a success flag and the list of featured content. The constructor sets both, and
 * either can be replaced later through its setter.
 */
package com.telvovia.api.event;

import com.telvovia.api.data.FeaturedContent;

import java.util.List;

/**
 * Broadcast which contains the latest updated featured content information
 */
public class FeaturesUpdate {

    boolean success;
    List<FeaturedContent> features;

    public FeaturesUpdate(boolean success, List<FeaturedContent> features) {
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

    /**
     * Stores the reference passed in; the list is not copied.
     */
    public void setFeatures(List<FeaturedContent> feature) {
        this.features = feature;
    }

    @Override
    public String toString() {
        return "FeaturesUpdate{" +
                "success=" + success +
                ", features=" + features +
                '}';
    }
}
