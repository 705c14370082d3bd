/*
 * Holds profile, metadata and debug requests in one first-in-first-out list until proceed is
 * called with a context, then replays each through the same paths the direct calls use. Callers
 * fill in a request subclass, whose constructor fixes its type code and stamps the current time,
 * and add it. proceed drains the list in order, and clean drops everything pending. One instance
 * is shared through getInstance.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Map;

public class RequestQueue {
    private static final String TAG = RequestQueue.class.getSimpleName();
    LinkedList<Request> queue = new LinkedList<Request>();

    /**
     * The holder class is loaded on the first getInstance call, so the JVM creates the single
     * instance lazily and exactly once.
     */
    private static final class RequestQueueHolder {
        private static final RequestQueue INSTANCE = new RequestQueue();
    }

    public static RequestQueue getInstance() {
        return RequestQueueHolder.INSTANCE;
    }

    void add(Request request) {
        Log.d(TAG, "Request queued " + getTypeName(request.type) + " (" + request.timestamp + ")");
        queue.add(request);
    }

    /**
     * Each request is removed before it runs, so one that throws is logged and dropped while the
     * rest still run. Profile requests with a null profile, and debug requests drained while
     * debug_active is off, are discarded without a message.
     */
    void proceed(Context context) {
        if (queue.size() == 0) {
            return;
        }
        while (queue.size() > 0) {
            Request request = queue.poll();
            try {
                // The type code decides the cast. A code without a case is logged and dropped.
                switch (request.type) {
                    case RequestType.PROFILE_GET:
                        ProfileGetRequest profileGetRequest = (ProfileGetRequest) request;
                        Log.d(TAG, ">proceed " + getTypeName(request.type) + " (" + request.timestamp + ")");
                        if (profileGetRequest.profile != null) {
                            profileGetRequest.profile.get(profileGetRequest.key, profileGetRequest.listener);
                        }
                        break;
                    case RequestType.PROFILE_SET:
                        ProfileSetRequest profileSetRequest = (ProfileSetRequest) request;
                        Log.d(TAG, ">proceed " + getTypeName(request.type) + " (" + request.timestamp + ")");
                        if (profileSetRequest.profile != null) {
                            // appId is null, so Profile.set falls back to the configured user id,
                            // using the encoded form when the configuration asks for it.
                            profileSetRequest.profile
                            .set(profileSetRequest.key, profileSetRequest.value, profileSetRequest.setType, profileSetRequest.dataType, profileSetRequest.privacyType, null);
                        }
                        break;
                    case RequestType.DEBUG:
                        DebugRequest debugRequest = (DebugRequest) request;
                        Log.d(TAG, ">proceed " + getTypeName(request.type) + " (" + request.timestamp + ") - " + debugRequest.message);
                        Configuration cfg = MonitorAgent.getInstance().getCurrentConfig();
                        // The debug switch is read when the queue is drained, not when the request
                        // was queued.
                        if (cfg.is("debug_active")) {
                            // The queued timestamp is sent as the time, so the message carries
                            // when it was created rather than when it was delivered.
                            NetworkManager.sendDebug(context, debugRequest.deviceId, debugRequest.message, cfg, debugRequest.timestamp);
                        }
                        break;
                    case RequestType.METADATA:
                        MetadataRequest metadataRequest = (MetadataRequest) request;
                        Log.d(TAG, ">proceed " + getTypeName(request.type) + " (" + request.timestamp + ")");
                        if (metadataRequest.stream != null) {
                            metadataRequest.stream.metadata.updateMetadata(metadataRequest.localMetadata, metadataRequest.mediaType);
                        }
                        break;
                    default:
                        Log.e(TAG, "Unsupported queued request");
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while executing queued request", e);
            }
        }
    }

    /**
     * Pending requests are discarded without running, so their listeners are never called.
     */
    void clean() {
        Log.d(TAG, "request queue cleared");
        queue.clear();
    }

    /**
     * Type codes stored in Request.type. getTypeName maps the same codes to log labels.
     */
    private class RequestType {
        final static int PROFILE_SET = 0;
        final static int PROFILE_GET = 1;
        final static int METADATA = 2;
        final static int DEBUG = 3;
    }

    private String getTypeName(int type) {
        switch (type) {
            case RequestType.PROFILE_SET:
                return "profileSet";
            case RequestType.PROFILE_GET:
                return "profileGet";
            case RequestType.METADATA:
                return "metadata";
            case RequestType.DEBUG:
                return "debug";
            default:
                return "unsupported type";
        }
    }

    /**
     * Base of all queued requests. type is fixed at construction, and timestamp records the
     * wall-clock milliseconds when the request was created.
     */
    protected static class Request {
        final int type;
        long timestamp;

        public Request(int requestType) {
            this.type = requestType;
            timestamp = System.currentTimeMillis();
        }
    }

    /** Used for profile set queue purpose */
    protected static class ProfileSetRequest extends Request {
        String key;
        String value;
        Monitor.ProfileSetType setType;
        Monitor.ProfileDataType dataType;
        Monitor.ProfilePrivacyType privacyType;
        Profile profile;

        /**
         * The fields start empty, and the caller fills them in before calling add.
         */
        protected ProfileSetRequest() {
            super(RequestType.PROFILE_SET);
        }
    }

    /** Used for profile get queue purpose */
    protected static class ProfileGetRequest extends Request {
        String key;
        Monitor.OnProfileGetListener listener;
        Profile profile;

        protected ProfileGetRequest() {
            super(RequestType.PROFILE_GET);
        }
    }

    /** Used for metadata queue purpose */
    protected static class MetadataRequest extends Request {
        Stream stream;
        Map<String, String> localMetadata;
        Monitor.MediaType mediaType;

        public MetadataRequest(Stream stream, Map<String, String> localMetadata, Monitor.MediaType mediaType) {
            super(RequestType.METADATA);
            this.stream = stream;
            this.localMetadata = localMetadata;
            this.mediaType = mediaType;
        }
    }

    /** Used for debug queue purpose */
    protected static class DebugRequest extends Request {
        String deviceId;
        String message;

        public DebugRequest(String deviceId, String message) {
            super(RequestType.DEBUG);
            this.deviceId = deviceId;
            this.message = message;
        }
    }

}
