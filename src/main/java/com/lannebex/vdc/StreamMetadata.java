/*
 * Collects metadata for one stream and sends it to the server only when something changed. A
 * request enters through updateMetadataRequest, which applies it at once when logged in, queues it
 * while login is running, or fails otherwise. updateMetadata checks the mandatory fields, keeps
 * only the keys allowed for the media type and adds reference entries from the playback
 * identifier. It then stages them in localMetadata and calls updateServerMetadata, which compares
 * them with serverMetadata, the values last sent successfully.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

final class StreamMetadata {

    private Context context;
    private Stream stream;

    /**
     * Staged values not yet sent; cleared only after a successful send, so a failed send keeps
     * them for the next attempt.
     */
    Map<String, String> localMetadata = new HashMap<>();
    /**
     * Values confirmed by a successful send, used to detect changes.
     */
    Map<String, String> serverMetadata = new HashMap<>();
    /**
     * Maps a content id to FALSE before each send; the getter hands out this live map.
     */
    private Map<Long, Boolean>  sentMetadataMap = new HashMap<>();

    StreamMetadata(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    /**
     * Set a metadata value to send.
     *
     * This method sets a metadata (key/value); empty values are ignored.<br>
     * When updating the server metadata a check is made over new metadatas, sending only values that differ from the previously
     * sent metadata values
     * @param identifier String containing metadata the key
     * @param metadata String containing metadata the value
     */
    void setLocalMetadata(String identifier, String metadata) {
        // Empty or null values are dropped, so a staged value is never replaced by an empty one.
        if (!TextUtils.isEmpty(metadata)) {
            localMetadata.put(identifier, metadata);
        }
    }

    /**
     * Updates metadata on server.
     *
     * updateServerMetadata is used internally to update the metadata set by user.<br>
     * 1. Check new metadatas; if there is a key (pair key/value) not sent yet (or a different value) <br>
     * 2. Any metadata not uploaded before is included<br>
     * 3.Send metadata to server
     *
     * @param context Context context of invoker
     */
    void updateServerMetadata(Context context) {
        // When at least one staged entry differs, the whole staged map is sent, not just the
        // changed entries.
        if (isLocalMetadataUpdated()) {
            final String appId = stream.configuration.getAppId();
            long contentId = stream.playback.getContentId();
            sentMetadataMap.put(contentId, Boolean.FALSE);
            boolean metadataSent = NetworkManager
                    .sendMetadata(context, stream.streamHandle, localMetadata, stream.playback.mediaType, stream.playback.identifiedType, stream.offset, appId, contentId);
            if (metadataSent) {
                // Only after a confirmed send are the staged values copied into serverMetadata and
                // the staging map cleared.
                for (String key : localMetadata.keySet()) {
                    if (!TextUtils.isEmpty(localMetadata.get(key))) {
                        serverMetadata.put(key, localMetadata.get(key));
                    }
                }
                localMetadata.clear();
                MonitorLog.info(context, stream.configuration, "updateServerMetadata Metadata send");
            } else {
                MonitorLog.info(context, stream.configuration, "updateServerMetadata Metadata not send");
            }
        } else {
            MonitorLog.info(context, stream.configuration, "updateServerMetadata Metadata is not changed");
        }
    }

    /**
     * True when some non-empty staged value is missing from serverMetadata or differs from it; a
     * negative content id always yields false, so nothing is sent.
     */
    private boolean isLocalMetadataUpdated() {
        final long contentId = stream.playback.getContentId();
        if (0 <= contentId) {
            for (String key : localMetadata.keySet()) {
                if (!TextUtils.isEmpty(localMetadata.get(key))) {
                    if (!serverMetadata.containsKey(key) || !(serverMetadata.get(key).equals(localMetadata.get(key)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    void cleanSentMetadataMap() {
        sentMetadataMap.clear();
    }

    Map<Long, Boolean> getSentMetadataMap() {
        return sentMetadataMap;
    }

    /**
     * Writes into the map it is given and returns that same map. It is called after filtering, so
     * these reference keys survive even if the media type's key set lacks them.
     */
    Map<String, String> populateReferenceMetadata(Map<String, String> metadata, Monitor.MediaType mediaType) {
        if (mediaType == Monitor.MediaType.ON_DEMAND) {
            metadata.put("external_programme_ref", stream.playback.identifier);
            if (Monitor.IdentifiedType.URL == stream.playback.identifiedType) {
                metadata.put(Monitor.MetadataType1.URL.toString(), stream.playback.identifier);
            }
        } else if (mediaType == Monitor.MediaType.LINEAR_CHANNEL || mediaType == Monitor.MediaType.BROADCAST_CHANNEL) {
            metadata.put("external_channel_ref", stream.playback.identifier);
        }
        return metadata;
    }

    /**
     * Builds a new map and leaves the caller's map unchanged. Media types other than on-demand and
     * the two channel types yield an empty map, and null keys or values become the text "null".
     */
    Map<String, String> removeNotValidMetadata(Map<String, String> metadata, Monitor.MediaType mediaType) {
        Map<String, String> outMetadata = new HashMap<>();
        for (Map.Entry<String,String> entry : metadata.entrySet()) {
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());
            if (mediaType == Monitor.MediaType.ON_DEMAND) {
                if (Monitor.MetadataType1.containKey(key)) {
                    outMetadata.put(key, value);
                }
            } else if (mediaType == Monitor.MediaType.LINEAR_CHANNEL || mediaType == Monitor.MediaType.BROADCAST_CHANNEL) {
                if (Monitor.MetadataType2.containKey(key)) {
                    outMetadata.put(key, value);
                }
            }
        }
        return outMetadata;
    }

    /**
     * Uses the stream's current media type rather than a parameter; any other type, including
     * null, fails the check.
     */
    boolean hasMandatoryFields(Map<String, String> metadata) {
        final Monitor.MediaType mediaType = stream.playback.mediaType;
        if (mediaType == Monitor.MediaType.ON_DEMAND) {
            return Monitor.MetadataType1.hasMandatoryFields(metadata);
        } else if (mediaType == Monitor.MediaType.LINEAR_CHANNEL || mediaType == Monitor.MediaType.BROADCAST_CHANNEL) {
            return Monitor.MetadataType2.hasMandatoryFields(metadata);
        }
        return false;
    }

    Monitor.Status updateMetadataRequest(Monitor.MediaType mediaType) {
        return updateMetadataRequest(localMetadata, mediaType);
    }

    /**
     * Returns OK when the request is queued during login, before anything has been checked;
     * returns ERROR when neither logged in nor logging in.
     */
    Monitor.Status updateMetadataRequest(Map<String, String> metadataMap, Monitor.MediaType mediaType) {
        Monitor.Status result = Monitor.Status.ERROR;
        MonitorLogin loginManager = MonitorAgent.getInstance().getLoginManager();
        if (loginManager.isLoggedIn()) {
            result = updateMetadata(metadataMap, mediaType);
        } else if (loginManager.isLoginInProgress()) {
            RequestQueue.getInstance().add(new RequestQueue.MetadataRequest(stream, metadataMap, mediaType));
            result = Monitor.Status.OK;
        }
        return result;
    }

    Monitor.Status updateMetadata(Map<String, String> metadataMap, Monitor.MediaType mediaType) {
        Monitor.Status result = Monitor.Status.ERROR;
        // A null map or an inactive metadata setting returns ERROR without logging.
        if (metadataMap != null && stream.configuration.is("metadata_active")) {
            // Mandatory fields are checked on the unfiltered map, before keys outside the media
            // type's set are dropped.
            if (hasMandatoryFields(metadataMap)) {
                metadataMap = removeNotValidMetadata(metadataMap, mediaType);
                populateReferenceMetadata(metadataMap, mediaType);
                for (Map.Entry<String, String> metadata : metadataMap.entrySet()) {
                    setLocalMetadata(String.valueOf(metadata.getKey()), String.valueOf(metadata.getValue()));
                }
                updateServerMetadata(context);
                // OK means the map was staged, whether the server send then succeeded, failed or
                // was skipped as unchanged.
                result = Monitor.Status.OK;
            } else {
                MonitorLog.info(context, stream.configuration, "Error. Metadata map do not has all mandatory fields", "");
            }
        }
        return result;
    }

    void resetVariables() {
        localMetadata.clear();
        serverMetadata.clear();
        sentMetadataMap.clear();
    }
}
