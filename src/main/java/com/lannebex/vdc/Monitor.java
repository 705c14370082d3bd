package com.lannebex.vdc;

import java.util.Map;

/**
 * Public types of the monitoring agent: call results, stream and media kinds, causes, login
 * attributes, severities and the metadata keys the agent knows.
 */
public final class Monitor {

    private Monitor() {}

    public enum Status {
        OK, ERROR, NO_COMMS
    }

    public enum StreamFunction {
        DOWNLOAD_AND_PLAYBACK, DOWNLOAD_ONLY
    }

    public enum StreamType {
        AUDIO, VIDEO, AUDIO_VIDEO
    }

    /**
     * The value is the media type register (r2) of an event. IDLE is 4, the default register
     * value EventsFactory uses when no media type is known.
     */
    public enum MediaType {
        UNKNOWN(0), ON_DEMAND(1), LINEAR_CHANNEL(2), BROADCAST_CHANNEL(3), IDLE(4), PVR(5), NETWORK_PVR(6);

        private final long value;

        MediaType(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum IdentifiedType {
        UNKNOWN, URL, REFERENCE
    }

    public enum DeliveryType {
        UNKNOWN(0), FILE(1), STREAM(2);

        private final long value;

        DeliveryType(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum StartCause {
        UNKNOWN(0), APP_USER_INPUT(1);

        private final long value;

        StartCause(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum EndCause {
        TERMINATED_BY_USER(1), TERMINATED_BY_APP(2), TERMINATED_BY_START(3), END_OF_ASSET(4);

        private final long value;

        EndCause(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum LoadErrorType {
        SERVER_RESPONSE(1), NO_CONNECTION(2), USER_ABORT(3), SYSTEM_RESOURCE(4), OTHER(5), DATA_OVERRUN(6), DATA_UNDERRUN(7);

        private final long value;

        LoadErrorType(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum PlaybackErrorType {
        FRAME_ERROR(1), FRAME_LOSS(2);

        private final long value;

        PlaybackErrorType(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum AreaType {
        EPG(1);

        private final long value;

        AreaType(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum AppStatus {
        INACTIVE(0), ACTIVE(1);

        private final long value;

        AppStatus(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * Keys of the generic attributes; the value is sent as the key number of event 420.
     */
    public enum GenericAttributeKey {
        KEY_0(0);

        private final int value;

        GenericAttributeKey(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum LoginAttribute {
        APP_ID, APP_VERSION, DEVICE_ID, ENCODE_SUBSCRIBER_ID, ENCODE_USER_ID, GDPR_CONSENT, GD_OPERATOR_CODE,
        MDS_SERVER, MIRIMON_URL, PLAYER_TYPE, PLAYER_VERSION, SUBSCRIBER_ID, USER_ID, USER_TYPE
    }

    /**
     * A lower id is more severe: an event is dropped when its id is above the group's
     * "*_severity" setting. The configuration XML names them by their enum names.
     */
    public enum Severity {
        CRITICAL(0), ERROR(1), NOTICE(2), INFO(3);

        private final int id;

        Severity(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum ProfileSetType {
        WRITE_ONCE
    }

    public enum ProfileDataType {
        STRING
    }

    public enum ProfilePrivacyType {
        PRIVATE
    }

    /**
     * Metadata keys of on-demand media. The keys are the lower-case names, as the metadata XML
     * writes them. A programme label, or all four track parts it can be built from, is mandatory.
     */
    public enum MetadataType1 {
        URL, ARTIST, ALBUM, TRACK, TRACK_NUMBER, PROGRAMME_LABEL;

        @Override
        public String toString() {
            return name().toLowerCase();
        }

        public static boolean containKey(String key) {
            for (MetadataType1 type : values()) {
                if (type.toString().equalsIgnoreCase(key)) {
                    return true;
                }
            }
            return false;
        }

        public static boolean hasMandatoryFields(Map<String, String> metadata) {
            if (metadata == null) {
                return false;
            }
            if (hasValue(metadata, PROGRAMME_LABEL.toString())) {
                return true;
            }
            return hasValue(metadata, ARTIST.toString()) && hasValue(metadata, ALBUM.toString())
                    && hasValue(metadata, TRACK.toString()) && hasValue(metadata, TRACK_NUMBER.toString());
        }
    }

    /**
     * Metadata keys of channels; the channel XML writes all three, so all three are mandatory.
     */
    public enum MetadataType2 {
        FULL_LABEL, SHORT_LABEL, EPG_DIGITS;

        @Override
        public String toString() {
            return name().toLowerCase();
        }

        public static boolean containKey(String key) {
            for (MetadataType2 type : values()) {
                if (type.toString().equalsIgnoreCase(key)) {
                    return true;
                }
            }
            return false;
        }

        public static boolean hasMandatoryFields(Map<String, String> metadata) {
            if (metadata == null) {
                return false;
            }
            for (MetadataType2 type : values()) {
                if (!hasValue(metadata, type.toString())) {
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean hasValue(Map<String, String> metadata, String key) {
        String value = metadata.get(key);
        if (value == null) {
            value = metadata.get(key.toUpperCase());
        }
        return value != null && !value.isEmpty();
    }

    public static class ProfileGetResponse {
        public boolean success;
    }

    public interface OnProfileGetListener {
        void onSuccess(ProfileGetResponse response);

        void onError();
    }
}
