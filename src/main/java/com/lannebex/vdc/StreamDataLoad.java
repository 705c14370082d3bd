/*
 * Reports the data-loading lifecycle of one stream by queueing numbered events built from the
 * stream's configuration and registers: start, completion, errors, underrun, overrun and server
 * addresses. The newer dataLoadStarting overload records media type, identifier and recording id,
 * then hands off to the older overload, which resets playback timing, sets the content id and
 * queues event 141. The stream's downloading flag ties the calls together: starting sets it, and
 * only while it is true do dataLoadComplete and dataLoadError succeed. recordingId is shared by
 * all event builders through getRecordingIdHash, and dataLoadComplete clears it along with the
 * flag.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

final class StreamDataLoad {

    private Context context;
    private Stream stream;
    /**
     * Set only by the newer dataLoadStarting and cleared by dataLoadComplete and resetVariables;
     * while non-null, its hash is the third value of events 141 to 145.
     */
    String recordingId = null;

    StreamDataLoad(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    @Deprecated
    Monitor.Status dataLoadStarting(String url, Monitor.DeliveryType method, long offset) {
        // On failure the method logs and returns ERROR before touching any stream state.
        if (!stream.playback.isAssetisedSessionActive() || !InputValidator.dataStarting(url, method)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "url:" + url, "method:" + method);
            return Monitor.Status.ERROR;
        }
        // These assignments reset stall and timing counters and the replay rate, so measurements
        // for the new load do not carry over from the previous one.
        stream.playback.mediaUrl = url;
        stream.playback.sendPendingPvrEvent();
        stream.playback.setLastPlaybackTime(0);
        stream.playback.method = method;
        stream.errorHandler.stallTime = 0;
        stream.playback.lastReplayRate = 1;
        stream.playback.lastTime = System.currentTimeMillis();
        stream.playback.lastMediaOffsetCheckTime = 0;
        // The content id is chosen by case: a non-PVR load with a reference code uses the FNV hash
        // of that code; without a code it is detected from the URL; PVR always gets -1.
        if (stream.playback.mediaType != Monitor.MediaType.PVR) {
            if (!TextUtils.isEmpty(stream.playback.referenceCode)) {
                long id = MonitorUtils.getFNVHashByModule(stream.playback.referenceCode);
                stream.playback.setContentId(id);
            } else {
                stream.playback.detectIdByUrl(url, -1);
            }
        } else {
            stream.playback.setContentId(-1);
        }
        long method_value = method.getValue();
        // Event 141 carries the delivery method value, a zero, and the recording hash (0 when no
        // recording id is set).
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 141, System.currentTimeMillis(),
                new long[]{method_value, 0, getRecordingIdHash()}, stream.getRegisters(), offset));
        stream.downloading = true;
        return Monitor.Status.OK;
    }

    Monitor.Status dataLoadStarting(Monitor.IdentifiedType identifiedType, final String identifier,
                                    Monitor.MediaType mediaType, final String recordingId,
                                    Map<Monitor.GenericAttributeKey, String> genericAttributes,
                                    long offset) {
        // The older overload below refuses a load without an assetised session or a valid URL
        // and method (a URL identifier becomes the URL), so these are checked before anything is
        // changed or queued here.
        String url = identifiedType == Monitor.IdentifiedType.URL ? identifier : stream.playback.mediaUrl;
        // For identifier types other than URL, the URL validated is whatever mediaUrl an earlier
        // call stored, so the check can fail even when the identifier arguments are valid.
        if (!stream.playback.isAssetisedSessionActive() || !InputValidator.dataStarting(url, stream.playback.method)
                || !InputValidator.dataLoadStarting(identifiedType, identifier, mediaType, recordingId, genericAttributes)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "identifiedType:" + identifiedType,
                    "identifier:" + identifier, "mediaType:" + mediaType,
                    "recordingId:" + recordingId, "offset:" + offset);
            return Monitor.Status.ERROR;
        }
        // Media type must be stored before the final delegation, because the older overload reads
        // it to decide whether the content id is -1 for PVR.
        stream.playback.mediaType = mediaType;
        stream.metadata.updateMetadataRequest(mediaType);

        stream.playback.setIdentifier(identifier, identifiedType);

        // A null argument also clears any recording id left from an earlier load, so later events
        // report a hash of 0.
        this.recordingId = recordingId;
        if (recordingId != null) {
            // Only linear and broadcast channels queue a pair of start events here (309/310 or
            // 392/393), each with the recording hash and stream handle; any other media type
            // queues none.
            switch (mediaType) {
                case LINEAR_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 309,
                            System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), offset));
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 310,
                            System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), offset));
                    break;
                case BROADCAST_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 392,
                            System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), offset));
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 393,
                            System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), offset));
            }
        }
        if (genericAttributes != null) {
            stream.genericAttributesChange(genericAttributes);
        }

        stream.downloading = true;

        // Ends by running the older overload with the stored URL and delivery method; its event
        // 141 carries the recording hash set above.
        return dataLoadStarting(stream.playback.mediaUrl, stream.playback.method, offset);
    }

    @Deprecated
    Monitor.Status dataUnderrun(Monitor.DeliveryType method, long offset) {
        // While the playback settle timer is running the underrun is dropped silently, yet OK is
        // still returned; a null method is reported as 0.
        if (!stream.playback.playbackSettleTimerStarted) {
            MonitorLog.info(context, stream.configuration, "Event add: data_underrun", new String[]{"method=" + method});
            long method_value = (method != null ? method.getValue() : 0);
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 143, System.currentTimeMillis(),
                    new long[]{method_value, 0, getRecordingIdHash()}, stream.getRegisters(), offset));
        }
        return Monitor.Status.OK;
    }

    Monitor.Status dataLoadComplete(long offset) {

        // Completion without a prior successful start returns ERROR and queues nothing.
        if (!stream.downloading) {
            return Monitor.Status.ERROR;
        }
        MonitorLog.info(context, stream.configuration, "data_complete", new String[]{"method=" + stream.playback.method});
        long method_value = (stream.playback.method != null ? stream.playback.method.getValue() : 0);
        // The closing events 311 and 394 match the start pairs queued for the same two media
        // types.
        if (recordingId != null) {
            switch (stream.playback.mediaType) {
                case LINEAR_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 311,
                            System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), offset));
                    break;
                case BROADCAST_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 394,
                            System.currentTimeMillis(), new long[]{MonitorUtils.getFNVHashByModule(recordingId), stream.streamHandle, 0, 0}, stream.getRegisters(), offset));
            }
        }
        // Event 142 is queued before recordingId is cleared so it still carries the recording
        // hash; afterwards the next load starts with no recording association.
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 142, System.currentTimeMillis(),
                new long[]{method_value, 0, getRecordingIdHash()}, stream.getRegisters(), offset));
        recordingId = null;
        stream.downloading = false;
        return Monitor.Status.OK;
    }

    @Deprecated
    Monitor.Status dataOverrun(Monitor.DeliveryType method, long offset) {
        long method_value = (method != null ? method.getValue() : 0);
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 144, System.currentTimeMillis(),
                new long[]{method_value, 0, getRecordingIdHash()}, stream.getRegisters(), offset));
        return Monitor.Status.OK;
    }

    Monitor.Status dataLoadServer(String sourceAddress, String destinationAddress, long offset) {
        long packed_source_addr = 0, packed_source_port = 0;
        long packed_dest_addr = 0, packed_dest_port = 0;
        if (!TextUtils.isEmpty(sourceAddress)) {
            String[] data = sourceAddress.split(":");
            String source_addr = data[0];
            String source_port = data[1];
            packed_source_addr = MonitorUtils.ipAddressToLong(source_addr);
            packed_source_port = MonitorUtils.portToLong(source_port);
        }
        if (!TextUtils.isEmpty(destinationAddress)) {
            String[] data = destinationAddress.split(":");
            String dest_addr = data[0];
            String dest_port = data[1];
            packed_dest_addr = MonitorUtils.ipAddressToLong(dest_addr);
            packed_dest_port = MonitorUtils.portToLong(dest_port);
        }
        // Event 258 is queued regardless of the downloading flag, with the four packed values in
        // source-then-destination order.
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 258, System.currentTimeMillis(),
                new long[]{packed_source_addr, packed_source_port, packed_dest_addr, packed_dest_port}, stream.getRegisters(), offset));
        return Monitor.Status.OK;
    }

    Monitor.Status dataLoadError(Monitor.LoadErrorType type, long reason, long offset) {
        // Errors are accepted only during a load started by dataLoadStarting.
        if (!stream.downloading) {
            return Monitor.Status.ERROR;
        }

        if (!InputValidator.dataLoadError(type, reason)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "type:" + type, "reason:" + reason);
            return Monitor.Status.ERROR;
        }
        long converted_reason = MonitorUtils.toUnsignedInteger(reason);
        // The five listed types produce event 145 (skipped while the settle timer runs); overrun
        // and underrun are routed to their own methods with the stored delivery method; any other
        // valid type returns OK without queueing.
        if (type == Monitor.LoadErrorType.SERVER_RESPONSE || type == Monitor.LoadErrorType.NO_CONNECTION ||
                type == Monitor.LoadErrorType.USER_ABORT || type == Monitor.LoadErrorType.SYSTEM_RESOURCE ||
                type == Monitor.LoadErrorType.OTHER) {
            if (!stream.playback.playbackSettleTimerStarted) {
                MonitorLog.info(context, stream.configuration, "Event add: data_load_error", new String[]{"type=" + type + "reason=" + converted_reason});
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 145, System.currentTimeMillis(),
                        new long[]{converted_reason, type.getValue(), getRecordingIdHash()}, stream.getRegisters(), offset));
            }
        } else if (type == Monitor.LoadErrorType.DATA_OVERRUN) {
            dataOverrun(stream.playback.method, offset);
        } else if (type == Monitor.LoadErrorType.DATA_UNDERRUN) {
            dataUnderrun(stream.playback.method, offset);
        }
        return Monitor.Status.OK;
    }

    /**
     * Returns 0 when no recording id is set, otherwise its FNV hash, used as the third value in
     * the lifecycle events.
     */
    long getRecordingIdHash() {
        long recordingHash = 0;

        if (recordingId != null) {
            recordingHash = MonitorUtils.getFNVHashByModule(recordingId);
        }

        return recordingHash;
    }

    /**
     * Only the recording id is cleared; the downloading flag and playback fields are left as they
     * are.
     */
    void resetVariables() {
        recordingId = null;
    }
}
