/*
 * Stateless static checks on the arguments of the public API calls. Most test only that required
 * enums are non-null, that strings are non-empty and that times or counts are not negative.
 * Optional generic attribute maps pass when null, but when present they must pass
 * genericAttributesChange.
 */
package com.lannebex.vdc;

import android.text.TextUtils;

import java.util.Map;

/**
 * Checks of the API input: true means the input is usable. The two profile checks are the other
 * way round: true means a problem was found.
 */
final class InputValidator {

    private InputValidator() {}

    static boolean applicationStatus(Monitor.AreaType areaType, Monitor.AppStatus appStatus, int reportCode) {
        // reportCode 0 passes; only negative codes fail.
        return areaType != null && appStatus != null && reportCode >= 0;
    }

    static boolean contentReadyToPlay(long expiryTimeSecs) {
        return expiryTimeSecs >= 0;
    }

    static boolean dataLoadError(Monitor.LoadErrorType type, long reason) {
        return type != null && reason >= 0;
    }

    static boolean dataLoadStarting(Monitor.IdentifiedType identifiedType, String identifier, Monitor.MediaType mediaType,
                                    String recordingId, Map<Monitor.GenericAttributeKey, String> genericAttributes) {
        // recordingId isn't checked. A null attribute map passes, and an empty map also passes,
        // since genericAttributesChange finds no key to reject.
        return identifiedType != null && !TextUtils.isEmpty(identifier) && mediaType != null
                && (genericAttributes == null || genericAttributesChange(genericAttributes));
    }

    static boolean dataStarting(String url, Monitor.DeliveryType method) {
        return !TextUtils.isEmpty(url) && method != null;
    }

    /**
     * Every key must name a GenericAttributeKey, as the enum itself or as its name.
     */
    static boolean genericAttributesChange(Map<Monitor.GenericAttributeKey, String> genericAttributes) {
        // A null map fails here, but the callers in this class accept null before ever calling it.
        if (genericAttributes == null) {
            return false;
        }
        // Keys are iterated as Object because the instanceof test allows keys that aren't enum
        // values at runtime, as raw or unchecked maps can hold. Such a key passes only if its
        // string form names a constant.
        for (Object key : genericAttributes.keySet()) {
            if (key == null) {
                return false;
            }
            if (!(key instanceof Monitor.GenericAttributeKey)) {
                try {
                    // valueOf needs the constant's exact name, letter case included; any other
                    // name throws IllegalArgumentException and fails the check.
                    Monitor.GenericAttributeKey.valueOf(String.valueOf(key));
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean playbackConsumptionMethodChange(long timeMs, String consumptionMethod) {
        return timeMs >= 0 && !TextUtils.isEmpty(consumptionMethod);
    }

    static boolean playbackErrorReport(int reason, Monitor.StreamType streamType, Monitor.PlaybackErrorType errorType, int count) {
        // reason isn't checked, so any int passes, and a count of 0 is accepted.
        return streamType != null && errorType != null && count >= 0;
    }

    static boolean playbackMetadataChange(long timeMs, Map<String, String> metadata) {
        // An empty metadata map passes; only null fails.
        return timeMs >= 0 && metadata != null;
    }

    static boolean playbackProgress(long timeMs, long expectedPlayTime, long indicatedAudioBitrate, long observedAudioBitrate,
                                    long indicatedVideoBitrate, long observedVideoBitrate, Monitor.StreamType streamType,
                                    long indicatedFrameRate, long observedFrameRate) {
        // Only the time and the stream type are checked; any bitrate or frame rate passes,
        // negative ones included.
        return timeMs >= 0 && streamType != null;
    }

    static boolean playbackRequest(Monitor.IdentifiedType identifiedType, String identifier, Monitor.DeliveryType method,
                                   Monitor.MediaType mediaType, Monitor.StreamType streamType, Monitor.StartCause startCause,
                                   String recordingId, String consumptionMethod,
                                   Map<Monitor.GenericAttributeKey, String> genericAttributes, Map<String, String> metadata) {
        // recordingId, consumptionMethod and metadata aren't checked here, so each may be null or
        // empty.
        return identifiedType != null && !TextUtils.isEmpty(identifier) && method != null && mediaType != null
                && streamType != null && startCause != null
                && (genericAttributes == null || genericAttributesChange(genericAttributes));
    }

    static boolean playbackResolutionChange(long timeMs, long width, long height) {
        // Zero sizes pass: time 0 with width 0 and height 0 is accepted.
        return timeMs >= 0 && width >= 0 && height >= 0;
    }

    static boolean playbackStartedVideo(long timeMs, long width, long height) {
        return timeMs >= 0 && width >= 0 && height >= 0;
    }

    static boolean playbackStopped(long timeMs, Monitor.EndCause endCause) {
        return timeMs >= 0 && endCause != null;
    }

    /**
     * True when the request can't be made: no key or no listener.
     */
    static boolean profileGet(String key, Monitor.OnProfileGetListener listener) {
        return TextUtils.isEmpty(key) || listener == null;
    }

    /**
     * True when the attribute can't be set: no key, no value or a missing type.
     */
    static boolean profileSet(String key, String value, Monitor.ProfileSetType setType, Monitor.ProfileDataType dataType,
                              Monitor.ProfilePrivacyType privacyType) {
        // An empty value passes, because only null is rejected, while an empty key fails.
        return TextUtils.isEmpty(key) || value == null || setType == null || dataType == null || privacyType == null;
    }
}
