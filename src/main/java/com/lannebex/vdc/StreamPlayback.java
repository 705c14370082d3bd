/*
 * Tracks one stream's playback session and turns player callbacks into monitoring events on the
 * shared EventQueue. playbackRequest ends any session still active, resets the error counters and
 * metadata, records the identity and the request time, and queues a request event that depends on
 * the media type. The audio and video start calls set the session to playing once every track of
 * the stream type has started. While playing, progress reports feed stall detection, bitrate
 * averages and media offset drift checks, and pause, resume, seek and changes adjust the
 * played-time bookkeeping. playbackStopped subtracts paused and stalled time from the played time,
 * queues the stop and error-total events, and frees the stream. A settle timer on a background
 * looper thread, shared by all instances, suppresses stall detection and error reports for a
 * configured time after start, resume, seek and stop; request, start, pause and stop times are
 * stored as timeMs minus offset.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Map;

final class StreamPlayback {
    private static final String TAG = "StreamPlayback";
    private Context context;
    private Stream stream;
    /**
     * Set when a progress report during playback shows no position change since the last recorded
     * playback time, and cleared when the position moves again; neither change happens during the
     * settle window.
     */
    private boolean isStalled = false;
    /**
     * Guards pause and resume so that a repeated call of either is ignored; the stop clears it.
     */
    private boolean isPause = false;

    /**
     * True from playbackStarted until playbackStopped; without it the stop reports zero played
     * time and skips the error-total events.
     */
    boolean playbackWasStarted = false;
    /**
     * True from a playback request until the stop; start calls are refused and stop events are
     * skipped while it is false.
     */
    private boolean assetisedSessionActive = false;
    /**
     * Offset-corrected time of the current pause, where 0 means not paused; stall detection and
     * error reporting both treat a nonzero value as paused.
     */
    private long lastPauseTimeMills = 0;
    /**
     * Milliseconds spent paused or stalled in the current session, subtracted from the played time
     * at stop and reset when playback starts.
     */
    private long timeInPause = 0;
    /**
     * Time of the last progress report that neither was stalled nor ended a stall; if a stall is
     * still open at stop, the time since this value is counted as pause.
     */
    private long lastKnownProgressPlayingTime = 0;

    /**
     * Offset-corrected times at which audio and video reported start, playback became playing, and
     * playback was requested; the start latencies are differences between them.
     */
    private long audioStartedTime = 0;
    private long videoStartedTime = 0;
    private long playbackStartedTime = 0;
    private long startRequestTime = 0;
    /**
     * Last play position seen, used to spot stalls in progress reports, to skip duplicate seeks
     * and to gate the drift check.
     */
    private long lastPlaybackTime = 0;

    /**
     * Wall-clock time of the most recent start, progress, resume, seek or stop call.
     */
    long lastTime = 0;

    /**
     * Time of the last progress report processed while playing; reports that arrive sooner than
     * stall_sampling_period after it are dropped.
     */
    private long lastPlaybackProgressCall = 0;
    /**
     * Position carried by the last media offset event; sendMediaOffsetEvent sends nothing when
     * asked to report this same value again.
     */
    private long lastMediaOffset = 0;
    /**
     * Raw timeMs of the last resume, not offset-corrected; the audio and video resume reports
     * measure their delay from it.
     */
    private long playbackResumedTime = 0;

    /**
     * Set from the identifier only for URL identifiers; it is UNKNOWN after a request of another
     * type and null after a stop.
     */
    String mediaUrl = "UNKNOWN";
    Monitor.MediaType mediaType = Monitor.MediaType.UNKNOWN;
    private Monitor.StartCause startCause = Monitor.StartCause.UNKNOWN;
    Monitor.DeliveryType method = Monitor.DeliveryType.UNKNOWN;
    String identifier = "UNKNOWN";
    Monitor.IdentifiedType identifiedType = Monitor.IdentifiedType.UNKNOWN;
    Monitor.StreamType streamType = Monitor.StreamType.AUDIO;
    boolean playing = false;
    String referenceCode = null;
    /**
     * Starts at -2. Each URL or REFERENCE request sets it from a hash of the identifier, and it
     * becomes -1 when a held recording start event is sent.
     */
    private long contentId = -2;
    private boolean audioStarted = false;
    private boolean videoStarted = false;
    private boolean audioResumed = false;
    private boolean videoResumed = false;
    /**
     * Two values from MonitorUtils.parseLanguage, sent as the last two fields of the audio start
     * and language change events.
     */
    private long[] audioLanguage = {0, 0};

    // Playback settle timer
    // Set by callers' threads and cleared by the settle thread.
    volatile boolean playbackSettleTimerStarted = false;
    private static HandlerThread settleThread;
    private Handler settleHandler;
    /**
     * Runnable of the most recent settle window; each runnable compares itself with this field, so
     * an older one cannot end a newer window.
     */
    private SettleTimerRunnable settleTimerRunnable;

    /**
     * Running averages fed by each progress report that is processed while playing, and cleared
     * when playback stops.
     */
    Rate indicatedAudioBitAverageRate = new Rate();
    Rate observedAudioBitAverageRate = new Rate();
    Rate indicatedVideoBitAverageRate = new Rate();
    Rate observedVideoBitAverageRate = new Rate();
    Rate indicatedFrameAverageRate = new Rate();
    Rate observedFrameAverageRate = new Rate();

    Monitor.StreamType lastStreamType;
    /**
     * Time of the last media offset event, which starts the interval used by the drift check; 0
     * after a stop.
     */
    long lastMediaOffsetCheckTime = 0;
    /**
     * Playback speed factor used in the drift check, where 1 means normal speed; the stop resets
     * it to 1.
     */
    float lastReplayRate = 1f;
    /**
     * Request event built for a recording without a recording id and held until
     * sendPendingPvrEvent queues it; each new request clears it.
     */
    SendEvent pendingPvrStartEvent = null;

    StreamPlayback(final Context context, final Stream stream) {
        this.context = context;
        this.stream = stream;

        // The settle timers get a looper thread of their own, so the delayed callback that ends
        // the settle window does not depend on the caller's thread having a Looper. The thread is
        // shared by all streams, since a stream is dropped without one of its own being quit.
        synchronized (StreamPlayback.class) {
            if (settleThread == null) {
                settleThread = new HandlerThread("SettleHandlerThread");
                settleThread.start();
            }
        }
        // Each instance posts to the shared looper through its own Handler, so cancelling one
        // stream's settle timer leaves the other streams' timers alone.
        settleHandler = new Handler(settleThread.getLooper());
    }

    /**
     * Queues the request event for the current mediaType, then the consumption method event and
     * the generic attributes if they are given; playbackRequest must set mediaType first. Media
     * types that are not listed, such as UNKNOWN, queue no request event but still go through the
     * later steps.
     */
    private Monitor.Status getPlaybackRequest(final long timeMs, final long offset,
                                              final Monitor.IdentifiedType identifiedType,
                                              final String identifier, final String recordingId,
                                              final String consumptionMethod,
                                              final Map<Monitor.GenericAttributeKey, String> genericAttributes) {
        setAssetisedSessionActive(true);

        switch (mediaType) {
            case ON_DEMAND:
                sendVideoOnDemandEvent(timeMs, offset, identifiedType, identifier);
                break;
            case PVR:
                // A recording with a known id is announced at once, keyed by the hash of the
                // recording id; without an id the case falls through to NETWORK_PVR.
                if (null != recordingId) {
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            304,
                            timeMs,
                            new long[]{MonitorUtils.getFNVHashByModule(recordingId), 0, 0, 0},
                            stream.getRegisters(),
                            offset));
                    break;
                }
            case NETWORK_PVR:
                // The event is held rather than queued, keyed by the contentId that setIdentifier
                // computed, until sendPendingPvrEvent releases it.
                pendingPvrStartEvent = EventsFactory.create(
                        context,
                        this.stream.configuration,
                        304,
                        timeMs,
                        new long[]{contentId, 0, 0, 0},
                        stream.getRegisters(), offset);
                break;
            case LINEAR_CHANNEL:
            case BROADCAST_CHANNEL:
                EventQueue.getInstance().add(EventsFactory.create(context,
                        stream.configuration,
                        160,
                        timeMs,
                        null,
                        stream.getRegisters(), offset));
                break;
        }
        // An empty or null consumption method adds no event.
        if (!TextUtils.isEmpty(consumptionMethod)) {
            addConsumptionMethodEventToQueue(consumptionMethod, offset);
        }

        if (genericAttributes != null) {
            stream.genericAttributesChange(genericAttributes);
        }
        return Monitor.Status.OK;
    }

    /**
     * Should be called frequently. Provides playback and rate information
     */
    Monitor.Status playbackProgress(long currentTimeMs, long timeMs, long expectedPlayTime, long indicatedAudioBitrate, long observedAudioBitrate, long indicatedVideoBitrate, long observedVideoBitrate, Monitor.StreamType streamType, long indicatedFrameRate, long observedFrameRate, long offset) {
        // Invalid input returns ERROR before any state changes; after validation the numeric
        // arguments are forced into the unsigned integer range by MonitorUtils.toUnsignedInteger.
        if (!InputValidator.playbackProgress(timeMs, expectedPlayTime, indicatedAudioBitrate, observedAudioBitrate, indicatedVideoBitrate, observedVideoBitrate, streamType, indicatedFrameRate, observedFrameRate)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), new String[]{"timeMs:" + timeMs, "expectedPlayTime:" + expectedPlayTime, "indicatedAudioRate:" + indicatedAudioBitrate, "observedAudioRate:" + observedAudioBitrate, "indicatedVideoRate:" + indicatedVideoBitrate, "observedVideoRate:" + observedVideoBitrate, "streamType:" + streamType, "nominal:" + indicatedFrameRate, "observed:" + observedFrameRate, "offset:" + offset});
            return Monitor.Status.ERROR;
        }
        expectedPlayTime = MonitorUtils.toUnsignedInteger(expectedPlayTime);
        indicatedAudioBitrate = MonitorUtils.toUnsignedInteger(indicatedAudioBitrate);
        observedAudioBitrate = MonitorUtils.toUnsignedInteger(observedAudioBitrate);
        indicatedVideoBitrate = MonitorUtils.toUnsignedInteger(indicatedVideoBitrate);
        observedVideoBitrate = MonitorUtils.toUnsignedInteger(observedVideoBitrate);
        indicatedFrameRate = MonitorUtils.toUnsignedInteger(indicatedFrameRate);
        observedFrameRate = MonitorUtils.toUnsignedInteger(observedFrameRate);

        // Throttles processing. With stall_sampling_period 1000 and the last processed call at
        // 5000, a call at 5600 is skipped with OK and changes nothing, while a call at 6000 is
        // handled.
        if (currentTimeMs - lastPlaybackProgressCall < stream.configuration.getLong("stall_sampling_period")) {
            MonitorLog.info(context, stream.configuration, "Event playback_progress skipped: by STALL_SAMPLING_PERIOD");
            return Monitor.Status.OK;
        }

        // When not playing, the report is accepted but ignored, and lastPlaybackProgressCall stays
        // unchanged.
        if (playing) {

            // A stall is a report outside a pause whose position equals the last recorded playback
            // time, for example two reports in a row both at position 42000.
            boolean isStalledEvent = lastPauseTimeMills == 0 && getLastPlaybackTime() == timeMs;

            // At the start of a stall, the wall time goes to the error handler so that the stall
            // length can be measured when the position moves again. During the settle window
            // neither the start nor the end of a stall is recorded.
            if (isStalledEvent && !isStalled && !playbackSettleTimerStarted) {
                isStalled = true;
                stream.errorHandler.stallTime = currentTimeMs;
                MonitorLog.info(context, stream.configuration, "Event add: playback_progress [stalled]", new String[]{"time_ms=" + String.valueOf(timeMs), "expected_play_time=" + String.valueOf(expectedPlayTime)});
                EventQueue.getInstance().add(EventsFactory.create(context,
                        stream.configuration,
                        187,
                        System.currentTimeMillis(),
                        new long[]{timeMs},
                        stream.getRegisters(), offset));
            } else if ((!isStalledEvent && isStalled) && !playbackSettleTimerStarted) {
                // At the end of a stall, its length (for example 7000 minus 4000 = 3000 ms) is
                // added to timeInPause so it does not count as played time, and it is also sent in
                // the event.
                isStalled = false;
                timeInPause += currentTimeMs - stream.errorHandler.stallTime;
                Log.d(TAG, "[pause] added to timeInPause " + (currentTimeMs - stream.errorHandler.stallTime));
                EventQueue.getInstance().add(EventsFactory.create(
                        context,
                        stream.configuration,
                        188,
                        System.currentTimeMillis(),
                        new long[]{timeMs, currentTimeMs - stream.errorHandler.stallTime},
                        stream.getRegisters(), offset));
                stream.errorHandler.stallTime = 0;
                lastKnownProgressPlayingTime = 0;
            } else if (!isStalledEvent && !isStalled) {
                lastKnownProgressPlayingTime = currentTimeMs;
            }

            indicatedAudioBitAverageRate.addNewRate(indicatedAudioBitrate);
            observedAudioBitAverageRate.addNewRate(observedAudioBitrate);
            indicatedVideoBitAverageRate.addNewRate(indicatedVideoBitrate);
            observedVideoBitAverageRate.addNewRate(observedVideoBitrate);

            indicatedFrameAverageRate.addNewRate(indicatedFrameRate);
            observedFrameAverageRate.addNewRate(observedFrameRate);

            // Runs before setLastPlaybackTime, because the drift check skips when the new position
            // equals the previously stored one.
            sendMediaOffsetEventIfDrift(currentTimeMs, timeMs);
            setLastPlaybackTime(timeMs);
            //save playback params if all ok
            lastPlaybackProgressCall = currentTimeMs;
            lastTime = currentTimeMs;
        }
        return Monitor.Status.OK;
    }


    /**
     * Should be called every time when media playback is requested
     */
    Monitor.Status playbackRequest(long timeMs, Monitor.IdentifiedType identifiedType, final String identifier, Monitor.DeliveryType method,
                                   Monitor.MediaType mediaType, Monitor.StreamType streamType, Monitor.StartCause startCause,
                                   String recordingId, String consumptionMethod,
                                   Map<Monitor.GenericAttributeKey, String> genericAttributes,
                                   Map<String, String> serverMetadata, long offset) {

        // A validation failure returns ERROR before any earlier session is touched.
        if (!InputValidator.playbackRequest(identifiedType, identifier, method, mediaType, streamType, startCause, recordingId, consumptionMethod, genericAttributes, serverMetadata)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), new String[]{"identifiedType:" + identifiedType, "identifier:" + identifier, "method:" + method, "mediaType:" + mediaType, "streamType:" + streamType, "startCause:" + startCause});
            return Monitor.Status.ERROR;
        }
        // A request while a session is still active first closes that session at the last known
        // position, with the end cause set to termination by this start.
        if (isAssetisedSessionActive()) {
            playbackStopped(timeMs, getLastPlaybackTime(), Monitor.EndCause.TERMINATED_BY_START, offset);
        }
        setAssetisedSessionActive(true);
        // Offset-corrected request time, the base for the start latencies of audio, video and the
        // started event.
        startRequestTime = timeMs - offset;

        // The slow start timer starts only when not playing; whether it is still running when
        // playbackStarted is reached decides between the started event and a restored event.
        if (!playing) {
            stream.errorHandler.startSlowStartTimer();
        }

        mediaUrl = "UNKNOWN";

        stream.dataLoad.recordingId = recordingId;

        // Error counters and per-session metadata start fresh for each request.
        stream.errorHandler.noServiceErrorSent = false;
        stream.errorHandler.frameErrorCount = 0;
        stream.errorHandler.totalErrorCount = 0;
        stream.errorHandler.totalSecondsInError = 0;
        stream.errorHandler.continueErrorCount = 0;
        stream.errorHandler.continueSecondsInError = 0;

        stream.metadata.localMetadata = new Hashtable<>();
        stream.metadata.serverMetadata = new Hashtable<>();

        MonitorLog.info(context, stream.configuration, "Event add: playback_request", new String[]{""});
        stream.offset = offset;
        this.startCause = startCause;
        this.streamType = streamType;
        this.mediaType = mediaType;
        // method must be assigned before setIdentifier, which checks it to choose how the content
        // id of a URL is derived.
        this.method = method;
        setIdentifier(identifier, identifiedType);
        // Cleared before getPlaybackRequest, so a recording event held from an earlier request is
        // never sent for this one.
        pendingPvrStartEvent = null;
        stream.metadata.updateMetadataRequest(serverMetadata, mediaType);
        return getPlaybackRequest(timeMs, offset, identifiedType, identifier, recordingId, consumptionMethod, genericAttributes);
    }

    /**
     * Playback media identifier setter
     *
     * @param identifier     Media identifier
     * @param identifiedType Identifier type
     */
    void setIdentifier(final String identifier, final Monitor.IdentifiedType identifiedType) {
        this.identifier = identifier;
        this.identifiedType = identifiedType;

        referenceCode = identifier;
        // The hash is computed for every identifier, but it becomes contentId only for URL and
        // REFERENCE types; other types leave contentId unchanged.
        long contentId = MonitorUtils.getFNVHashByModule(identifier);

        // When assets_user_id is configured, the identifier is written once to the profile under
        // its hash as a private string.
        String assetsUserId = stream.configuration.get("assets_user_id");
        if (!TextUtils.isEmpty(assetsUserId)) {
            stream.profile.set(String.valueOf(contentId), identifier, Monitor.ProfileSetType.WRITE_ONCE, Monitor.ProfileDataType.STRING, Monitor.ProfilePrivacyType.PRIVATE, assetsUserId);
        }

        if (identifiedType == Monitor.IdentifiedType.URL) {
            mediaUrl = identifier;
            // For file delivery, detectIdByUrl chooses the id; for other delivery methods the
            // identifier hash is used directly.
            if (Monitor.DeliveryType.FILE == method) {
                detectIdByUrl(identifier, contentId);
            } else {
                setContentId(contentId);
            }

        } else if (identifiedType == Monitor.IdentifiedType.REFERENCE) {
            setContentId(contentId);
        }
    }

    /**
     * Streamer consumption method changes
     * Call this method when consumption method changes during playback.
     *
     * @return OK on success, ERROR otherwise
     */
    Monitor.Status playbackConsumptionMethodChange(long timeMs, String consumptionMethod, long offset) {
        if (!InputValidator.playbackConsumptionMethodChange(timeMs, consumptionMethod)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
                    "timeMs:" + timeMs,
                    "consumptionMethod:" + consumptionMethod
            );
            return Monitor.Status.ERROR;
        }

        // Stores timeMs as the value that later progress reports and seeks compare positions
        // against.
        setLastPlaybackTime(timeMs);

        addConsumptionMethodEventToQueue(consumptionMethod, offset);
        return Monitor.Status.OK;
    }

    /**
     * Audio playback started
     */
    Monitor.Status playbackStartedAudio(long timeMs, long playTimeMs, String language, long offset) {
        // The call is logged even when it is then refused.
        MonitorLog.info(context, stream.configuration, "Event add: playback_started_audio", new String[]{"time_ms=" + String.valueOf(playTimeMs), "start_cause=" + startCause, "language=" + language});

        // Refused outside a session and once playing, so a second audio start in the same session
        // returns ERROR.
        if (!isAssetisedSessionActive() || playing) {
            return Monitor.Status.ERROR;
        }

        // Latency example: a request at 1000 and an audio start at 1800, both with offset 0, give
        // 800 in the event.
        audioStartedTime = timeMs - offset;
        audioLanguage = MonitorUtils.parseLanguage(language);
        EventQueue.getInstance().add(EventsFactory.create(
                context,
                stream.configuration,
                128,
                timeMs,
                new long[]{audioStartedTime - startRequestTime, audioLanguage[0], audioLanguage[1]},
                stream.getRegisters(), offset));
        audioStarted = true;
        // For an AUDIO stream this completes the start; for AUDIO_VIDEO it completes the start
        // only once the video start has also arrived.
        if (needSendPlaybackStarted(false)) {
            return playbackStarted(timeMs, playTimeMs, offset);
        }
        return Monitor.Status.OK;
    }

    /**
     * Video playback started
     *
     * @param timeMs         timeMs
     * @param playTimeMs     playTimeMs
     * @param playbackWidth  playbackWidth
     * @param playbackHeight playbackHeight
     * @return OK
     */
    Monitor.Status playbackStartedVideo(long timeMs, long playTimeMs, long playbackWidth, long playbackHeight, long offset) {
        // Validation runs before the log and the session check, which the audio start does not do.
        if (!InputValidator.playbackStartedVideo(playTimeMs, playbackWidth, playbackHeight)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
                    "timeMs:" + playTimeMs,
                    "playbackWidth:" + playbackWidth,
                    "playbackHeight:" + playbackHeight);
            return Monitor.Status.ERROR;
        }

        playbackWidth = MonitorUtils.toUnsignedInteger(playbackWidth);
        playbackHeight = MonitorUtils.toUnsignedInteger(playbackHeight);

        MonitorLog.info(context,
                stream.configuration,
                "Event add: playback_started_video",
                new String[]{
                        "time_ms=" + String.valueOf(playTimeMs),
                        "start_cause=" + startCause,
                        "playback_width=" + playbackWidth,
                        "playback_height=" + playbackHeight
                });

        if (!isAssetisedSessionActive() || playing) {
            return Monitor.Status.ERROR;
        }


        videoStartedTime = timeMs - offset;
        // The latency timeMs - startRequestTime - offset equals videoStartedTime -
        // startRequestTime.
        EventQueue.getInstance().add(EventsFactory.create(
                context,
                stream.configuration,
                127,
                timeMs,
                new long[]{timeMs - startRequestTime - offset, playbackWidth, playbackHeight},
                stream.getRegisters(), offset));
        videoStarted = true;
        // Works like the audio path: a VIDEO stream starts here, and AUDIO_VIDEO waits for both
        // flags.
        if (needSendPlaybackStarted(true)) {
            return playbackStarted(timeMs, playTimeMs, offset);
        }
        return Monitor.Status.OK;
    }

    /**
     * Metadata from plugin server
     */
    Monitor.Status playbackMetadataChange(long timeMs, Map<String, String> metadata) {

        if (!InputValidator.playbackMetadataChange(timeMs, metadata)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
                    "timeMs:" + timeMs,
                    "metadata: null"
            );
            return Monitor.Status.ERROR;
        }

        // Uses the current mediaType, so the metadata is handled for the type set by the last
        // request.
        return stream.metadata.updateMetadataRequest(metadata, mediaType);
    }

    /**
     * A playback session started
     */
    private Monitor.Status playbackStarted(long timeMs, long playTimeMs, long offset) {
        setAssetisedSessionActive(true);
        // Opens the settle window, so the first moments of playback do not count as stalls or
        // errors.
        startPlaybackSettleTimer();
        stream.addBatteryHeadsetAndVolumeListeners();
        MonitorLog.info(context, stream.configuration, "Event add: playback_started", new String[]{"time_ms=" + String.valueOf(playTimeMs), "start_cause=" + startCause});
        // A running slow start timer means this is the first start after a request, so the start
        // latency event is sent. Otherwise the start is treated as recovery after no service, and
        // a restored event carries the later track start time minus the no-service time.
        if (stream.errorHandler.slowStartTimersStarted) {
            stream.errorHandler.stopSlowStartTimer();
            sendStartedEvent();
        } else {
            long streamStartTime = Math.max(audioStartedTime, videoStartedTime) - stream.errorHandler.noServiceTime;
            sendPlaybackRestoredEvent(timeMs, streamStartTime);
            stream.errorHandler.noServiceErrorSent = false;
            stream.errorHandler.noServiceTime = 0;
        }
        sendMediaOffsetEvent(timeMs, playTimeMs);
        // Later stall checks and seeks compare against this starting position.
        setLastPlaybackTime(playTimeMs);
        playbackWasStarted = true;
        stream.errorHandler.stallTime = 0;
        lastTime = timeMs;
        playbackStartedTime = timeMs - offset;
        timeInPause = 0;
        // From here on playing enables progress, pause, resume, resolution and language handling,
        // and it blocks further start calls until the stop.
        playing = true;
        // Cleared so that the next AUDIO_VIDEO start again needs both tracks.
        audioStarted = false;
        videoStarted = false;
        return Monitor.Status.OK;
    }

    /**
     * A playback session stop requested
     */
    Monitor.Status playbackStopRequested(long offset) {
        // Only logs; there is no state change and no event.
        MonitorLog.info(context, stream.configuration, "playback_stop_requested (not currently supported)", new String[]{""});
        return Monitor.Status.OK;
    }

    /**
     * A playback session stopped
     *
     * @param timeMs   TimeMs
     * @param playTime PlayTime
     * @param endCause EndCause
     * @return OK on success, ERROR otherwise
     */
    Monitor.Status playbackStopped(long timeMs, long playTime, Monitor.EndCause endCause, long offset) {
        if (!InputValidator.playbackStopped(playTime, endCause)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
                    "timeMs:" + playTime,
                    "endCause:" + endCause
            );
            return Monitor.Status.ERROR;
        }

        // Offset-corrected stop time, comparable with playbackStartedTime and lastPauseTimeMills.
        long stopTime = timeMs - offset;
        playing = false;
        isPause = false;

        // The error totals are read after the counters are finalised and before they are reset at
        // the end of this method.
        stream.errorHandler.checkTotalAndContinueCounters();
        int totalErrorCount = stream.errorHandler.totalErrorCount;
        int totalSecondsInError = stream.errorHandler.totalSecondsInError;
        if (stream.errorHandler.isInErrorPersist) {
            stream.errorHandler.cancelExitErrorTimer();
            stream.errorHandler.stopErrorPersist();
        }

        // Restarting the settle window means error reports that arrive right after the stop are
        // ignored.
        startPlaybackSettleTimer();

        stream.errorHandler.stopSlowStartTimer();
        stream.removeBatteryAndVolumeListeners();

        // Without a prior request no stop events are sent, but the state below is still reset.
        if (isAssetisedSessionActive() && mediaType != null) {

            MonitorLog.info(context, stream.configuration, "Event add: playback_stopped", new String[]{"time_ms=" + String.valueOf(playTime), "end_cause=" + endCause});

            long playedTime;
            // Played time example: started at 1000, stopped at 61000 and paused 5000 ms in total
            // gives 55000 ms, which millisecondsToSeconds converts for the event. An open pause,
            // or a stall after normal progress, is first counted up to stopTime.
            if (playbackWasStarted) {
                if (0 < lastPauseTimeMills) {
                    timeInPause += (stopTime - lastPauseTimeMills);
                }
                if (isStalled && lastKnownProgressPlayingTime != 0) {
                    timeInPause += (stopTime) - lastKnownProgressPlayingTime;
                }
                playedTime = stopTime - playbackStartedTime - timeInPause;
            } else {
                playedTime = 0;
            }
            lastPauseTimeMills = 0;
            Log.d(TAG, "[pause/seek] Time in pause = " + timeInPause);

            // Each media group sends a stop event, then the seconds in error at timeMs + 1 and the
            // error count at timeMs + 2, so the three events get distinct, ordered timestamps. The
            // error events are sent only if playback had started, and media types that are not
            // listed use the linear group.
            switch (mediaType) {
                case ON_DEMAND:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            252,
                            timeMs,
                            new long[]{MonitorUtils.millisecondsToSeconds(playedTime), 0, 0, endCause.getValue()},
                            stream.getRegisters(), offset));
                    if (playbackWasStarted) {
                        EventQueue.getInstance().add(EventsFactory.create(
                                context,
                                stream.configuration,
                                255,
                                timeMs + 1,
                                new long[]{totalSecondsInError},
                                stream.getRegisters(), offset));
                        EventQueue.getInstance().add(EventsFactory.create(
                                context,
                                stream.configuration,
                                256,
                                timeMs + 2,
                                new long[]{totalErrorCount},
                                stream.getRegisters(), offset));
                    }
                    break;
                case LINEAR_CHANNEL:
                case BROADCAST_CHANNEL:
                default:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            161,
                            timeMs,
                            new long[]{MonitorUtils.millisecondsToSeconds(playedTime), 0, 0, endCause.getValue()},
                            stream.getRegisters(), offset));
                    if (playbackWasStarted) {
                        EventQueue.getInstance().add(EventsFactory.create(
                                context,
                                stream.configuration,
                                164,
                                timeMs + 1,
                                new long[]{totalSecondsInError},
                                stream.getRegisters(), offset));
                        EventQueue.getInstance().add(EventsFactory.create(
                                context,
                                stream.configuration,
                                165,
                                timeMs + 2,
                                new long[]{totalErrorCount},
                                stream.getRegisters(), offset));
                    }
                    break;
                case PVR:
                case NETWORK_PVR:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            400,
                            timeMs,
                            new long[]{MonitorUtils.millisecondsToSeconds(playedTime), 0, 0, endCause.getValue()},
                            stream.getRegisters(), offset));
                    if (playbackWasStarted) {
                        EventQueue.getInstance().add(EventsFactory.create(
                                context,
                                stream.configuration,
                                401,
                                timeMs + 1,
                                new long[]{totalSecondsInError},
                                stream.getRegisters(), offset));
                        EventQueue.getInstance().add(EventsFactory.create(
                                context,
                                stream.configuration,
                                402,
                                timeMs + 2,
                                new long[]{totalErrorCount},
                                stream.getRegisters(), offset));
                    }
                    break;
            }
            sendMediaOffsetEventIfDrift(timeMs, playTime);

            setLastPlaybackTime(playTime);
        } else {
            MonitorLog.info(context, stream.configuration, "Event playback_stopped skipped: playback request was not called");
        }


        // Session state is reset whether or not the stop events were sent, and freeStream comes
        // last.
        isStalled = false;
        playbackWasStarted = false;
        stream.errorHandler.stallTime = 0;
        lastReplayRate = 1;
        lastTime = timeMs;
        setAssetisedSessionActive(false);
        stream.errorHandler.lastErrorStart = 0;
        stream.errorHandler.totalSecondsInError = 0;
        stream.errorHandler.totalErrorCount = 0;
        lastKnownProgressPlayingTime = 0;
        mediaUrl = null;
        lastMediaOffsetCheckTime = 0;
        indicatedAudioBitAverageRate.clear();
        observedAudioBitAverageRate.clear();
        indicatedVideoBitAverageRate.clear();
        observedVideoBitAverageRate.clear();
        indicatedFrameAverageRate.clear();
        observedFrameAverageRate.clear();
        stream.freeStream();
        return Monitor.Status.OK;
    }

    /**
     * @param reason  Error reason
     * @param errType Error type
     * @param count   Error count
     * @param offset  Offset from timeMs
     * @return OK, ERROR
     */
    Monitor.Status playbackErrorReport(int reason, Monitor.StreamType streamType, Monitor.PlaybackErrorType errType,
                                       int count, long offset) {
        if (!InputValidator.playbackErrorReport(reason, streamType, errType, count)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
                    "reason:" + reason,
                    "streamType:" + streamType,
                    "playbackErrorType:" + errType,
                    "count:" + count,
                    "offset:" + offset
            );
            return Monitor.Status.ERROR;
        }
        // Errors reported while paused or inside the settle window are dropped, but the call still
        // returns OK.
        boolean notPausedOrSettling = lastPauseTimeMills == 0 && !playbackSettleTimerStarted;
        if (notPausedOrSettling) {
            stream.errorHandler.playbackError(reason, streamType, errType, count, offset);
        }
        return Monitor.Status.OK;
    }

    /**
     * The playback session was paused
     *
     * @param timeMs Event timestamp
     */
    Monitor.Status playbackPaused(long timeMs, long playTime, long offset) {
        // Ignored when not playing or already paused, so repeated pauses do not move
        // lastPauseTimeMills.
        if (!playing || isPause) {
            return Monitor.Status.OK;
        }
        MonitorLog.info(context, stream.configuration, "Event add: playback_paused", new String[]{"time_ms=" + String.valueOf(playTime)});

        EventQueue.getInstance().add(EventsFactory.create(context,
                stream.configuration,
                369,
                timeMs,
                new long[]{0, playTime},
                stream.getRegisters(), offset));

        // The drift check runs before the pause flag is set, because it does nothing while paused.
        sendMediaOffsetEventIfDrift(timeMs, playTime);
        setLastPlaybackTime(playTime);

        isPause = true;
        // Offset-corrected, like the start and stop times it is measured against.
        lastPauseTimeMills = timeMs - offset;
        return Monitor.Status.OK;
    }

    /**
     * The playback session was resumed
     *
     * @param timeMs Event timestamp
     */
    Monitor.Status playbackResumed(long timeMs, long playTime, long offset) {
        // Only a resume that follows a pause during playback is handled.
        if (!playing || !isPause) {
            return Monitor.Status.OK;
        }
        // Example: paused at 10000 and resumed at 13000 with offset 0 adds 3000 ms to timeInPause.
        if (0 < lastPauseTimeMills) {
            timeInPause += (timeMs - offset - lastPauseTimeMills);
            Log.d(TAG, "[pause/seek] added to timeInPause " + (timeMs - offset - lastPauseTimeMills));
        }
        lastPauseTimeMills = 0;
        lastTime = timeMs;
        isPause = false;
        // Raw timeMs, the base for the delay that the audio and video resume calls report.
        playbackResumedTime = timeMs;
        // Cleared so that an AUDIO_VIDEO resume is complete only when both tracks report again.
        audioResumed = false;
        videoResumed = false;
        // A resume opens a new settle window.
        startPlaybackSettleTimer();
        MonitorLog.info(context, stream.configuration, "Event add: playback_resumed", new String[]{"time_ms=" + String.valueOf(playTime)});
        EventQueue.getInstance().add(EventsFactory.create(context,
                stream.configuration,
                373,
                timeMs,
                new long[]{0, playTime},
                stream.getRegisters(), offset));

        // Sent unless the position equals the last reported offset.
        sendMediaOffsetEvent(timeMs, playTime);
        setLastPlaybackTime(playTime);
        return Monitor.Status.OK;
    }

    /**
     * Delay example: resumed at 20000 and audio back at 20350 gives 350, and a negative difference
     * is clamped to 0. AUDIO streams send the audio and playback restored events at once.
     * AUDIO_VIDEO sends the audio event at once but the playback restored event only after the
     * video has resumed, and a VIDEO stream only records the flag.
     */
    Monitor.Status playbackResumedAudio(long timeMs, long playTime, long offset) {
        if (playing) {
            audioResumed = true;
            long playbackRestoredTime = timeMs - playbackResumedTime;
            if (playbackRestoredTime < 0) {
                playbackRestoredTime = 0;
            }
            if (streamType != null) {
                switch (streamType) {
                    case AUDIO:
                        sendRestoredAudioEvent(playbackRestoredTime, offset);
                        sendPlaybackRestoredEvent(timeMs, playbackRestoredTime);
                        sendMediaOffsetEvent(timeMs, playTime);
                        setLastPlaybackTime(playTime);
                        break;
                    case AUDIO_VIDEO:
                        sendRestoredAudioEvent(playbackRestoredTime, offset);
                        if (videoResumed) {
                            sendPlaybackRestoredEvent(timeMs, playbackRestoredTime);
                            sendMediaOffsetEvent(timeMs, playTime);
                            setLastPlaybackTime(playTime);
                        }
                        break;
                }
            }
        }
        return Monitor.Status.OK;
    }

    /**
     * Works like playbackResumedAudio with the roles of audio and video swapped.
     */
    Monitor.Status playbackResumedVideo(long timeMs, long playTime, long offset) {
        if (playing) {
            videoResumed = true;
            long playbackRestoredTime = timeMs - playbackResumedTime;
            if (playbackRestoredTime < 0) {
                playbackRestoredTime = 0;
            }
            if (streamType != null) {
                switch (streamType) {
                    case VIDEO:
                        sendRestoredVideoEvent(playbackRestoredTime, offset);
                        sendPlaybackRestoredEvent(timeMs, playbackRestoredTime);
                        sendMediaOffsetEvent(timeMs, playTime);
                        setLastPlaybackTime(playTime);
                        break;
                    case AUDIO_VIDEO:
                        sendRestoredVideoEvent(playbackRestoredTime, offset);
                        if (audioResumed) {
                            sendPlaybackRestoredEvent(timeMs, playbackRestoredTime);
                            sendMediaOffsetEvent(timeMs, playTime);
                            setLastPlaybackTime(playTime);
                        }
                        break;
                }
            }
        }
        return Monitor.Status.OK;
    }

    Monitor.Status playbackSeek(long timeMs, long playTime, long offset) {
        // A seek to the last recorded position is treated as a duplicate and ignored.
        if (getLastPlaybackTime() == playTime) {
            MonitorLog.methodCall(context, stream.configuration, MonitorLog.getMethodName(), new String[]{"skip duplicated call"});
            return Monitor.Status.OK;
        }
        Log.i(TAG, "[pause/seek] seek " + playTime);
        lastTime = timeMs;
        // Each accepted seek restarts the settle window, so stall detection and error reports are
        // suppressed for the configured settle time after the jump.
        startPlaybackSettleTimer();
        MonitorLog.info(context, stream.configuration, "Event add: playback_seek", new String[]{"time_ms=" + String.valueOf(playTime)});
        EventQueue.getInstance().add(EventsFactory.create(
                context,
                stream.configuration,
                376,
                System.currentTimeMillis(),
                new long[]{0, playTime},
                stream.getRegisters(), offset));

        sendMediaOffsetEvent(timeMs, playTime);
        setLastPlaybackTime(playTime);
        return Monitor.Status.OK;
    }

    /**
     * Playback resolution changed during a playback.
     */
    Monitor.Status playbackResolutionChange(long timeMs, long playbackWidth, long playbackHeight, long offset) {
        if (!InputValidator.playbackResolutionChange(timeMs, playbackWidth, playbackHeight)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
                    "timeMs:" + timeMs,
                    "playbackWidth:" + playbackWidth,
                    "playbackHeight:" + playbackHeight
            );
            return Monitor.Status.ERROR;
        }

        playbackWidth = MonitorUtils.toUnsignedInteger(playbackWidth);
        playbackHeight = MonitorUtils.toUnsignedInteger(playbackHeight);

        // Accepted only while playing; otherwise it returns ERROR after validation.
        if (playing) {
            EventQueue.getInstance().add(
                    EventsFactory.create(
                            context,
                            stream.configuration,
                            129,
                            System.currentTimeMillis(),
                            new long[]{0, playbackWidth, playbackHeight},
                            stream.getRegisters(), offset)
            );
            setLastPlaybackTime(timeMs);
        } else {
            return Monitor.Status.ERROR;
        }
        return Monitor.Status.OK;
    }

    /**
     * Playback language changed during a playback.
     */
    Monitor.Status playbackLanguageChange(long timeMs, String language, long offset) {
        // Like the resolution change, this is accepted only while playing, and the parsed language
        // is kept in audioLanguage.
        if (playing) {
            setLastPlaybackTime(timeMs);
            audioLanguage = MonitorUtils.parseLanguage(language);
            EventQueue.getInstance().add(
                    EventsFactory.create(
                            context,
                            stream.configuration,
                            130,
                            System.currentTimeMillis(),
                            new long[]{0, audioLanguage[0], audioLanguage[1]},
                            stream.getRegisters(), offset)
            );
        } else {
            return Monitor.Status.ERROR;
        }
        return Monitor.Status.OK;
    }

    /**
     * Stamped with the current wall time; the delay since the resume is the only value.
     */
    private void sendRestoredAudioEvent(long playbackRestoredTime, long offset) {
        MonitorLog.info(context, stream.configuration, "Event add: audio_restored", new String[]{"time_after_resume=" + playbackRestoredTime});
        EventQueue.getInstance().add(EventsFactory.create(
                context,
                stream.configuration,
                292,
                System.currentTimeMillis(),
                new long[]{playbackRestoredTime},
                stream.getRegisters(), offset));
    }

    private void sendRestoredVideoEvent(long playbackRestoredTime, long offset) {
        MonitorLog.info(context, stream.configuration, "Event add: video_restored", new String[]{"time_after_resume=" + playbackRestoredTime});
        EventQueue.getInstance().add(EventsFactory.create(
                context,
                stream.configuration,
                291,
                System.currentTimeMillis(),
                new long[]{playbackRestoredTime},
                stream.getRegisters(), offset));
    }

    /**
     * Picks the restored event by media type and sends nothing outside a session; these events are
     * created without an offset argument.
     */
    private void sendPlaybackRestoredEvent(long timeMs, long playbackRestoredTime) {
        if (isAssetisedSessionActive() && mediaType != null) {
            switch (mediaType) {
                case ON_DEMAND:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            295,
                            timeMs,
                            new long[]{playbackRestoredTime},
                            stream.getRegisters()));
                    break;
                case LINEAR_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            293,
                            timeMs,
                            new long[]{playbackRestoredTime},
                            stream.getRegisters()));
                    break;
                case PVR:
                case NETWORK_PVR:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            308,
                            timeMs,
                            new long[]{playbackRestoredTime},
                            stream.getRegisters()));
                    break;
                case BROADCAST_CHANNEL:
                default:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            293,
                            timeMs,
                            new long[]{playbackRestoredTime},
                            stream.getRegisters()));
                    break;

            }
        }
    }

    /**
     * Example: a request at 1000, audio at 1800 and video at 2100 give a latency of 1100 and a
     * timestamp of 2101. Offset 0 is passed because these times are already offset-corrected, and
     * broadcast, linear and unlisted types share one event.
     */
    private void sendStartedEvent() {
        long streamStartTime = Math.max(audioStartedTime, videoStartedTime) - startRequestTime;
        long timeMs = Math.max(audioStartedTime, videoStartedTime) + 1;
        if (mediaType != null) {
            switch (mediaType) {
                case ON_DEMAND:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            254,
                            timeMs,
                            new long[]{streamStartTime, 0, 0, startCause.getValue()},
                            stream.getRegisters(), 0));
                    break;
                case LINEAR_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            162,
                            timeMs,
                            new long[]{streamStartTime, 0, 0, startCause.getValue()},
                            stream.getRegisters(), 0));
                    break;
                case BROADCAST_CHANNEL:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            162,
                            timeMs,
                            new long[]{streamStartTime, 0, 0, startCause.getValue()},
                            stream.getRegisters(), 0));
                    break;
                case PVR:
                case NETWORK_PVR:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            307,
                            timeMs,
                            new long[]{streamStartTime, 0, 0, startCause.getValue()},
                            stream.getRegisters(), 0));
                    break;
                default:
                    EventQueue.getInstance().add(EventsFactory.create(
                            context,
                            stream.configuration,
                            162,
                            timeMs,
                            new long[]{streamStartTime, 0, 0, startCause.getValue()},
                            stream.getRegisters(), 0));
                    break;
            }
        }
    }

    /**
     * AUDIO completes on the audio start, VIDEO on the video start, and AUDIO_VIDEO once both
     * flags are set; a null or other stream type never completes the start.
     */
    private boolean needSendPlaybackStarted(boolean video) {
        if (streamType != null) {
            switch (streamType) {
                case AUDIO:
                    if (!video) {
                        return true;
                    }
                    break;
                case VIDEO:
                    if (video) {
                        return true;
                    }
                    break;
                case AUDIO_VIDEO:
                    if (audioStarted && videoStarted) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Each window gets a new instance, which makes the identity check against settleTimerRunnable
     * work.
     */
    private class SettleTimerRunnable implements Runnable {
        public void run() {
            Log.d(TAG, "PlaybackSettleTimer: settle time finished");
            // Runs on the settle thread and ends the window in which stalls and error reports are
            // ignored, unless a newer window has replaced this one.
            synchronized (StreamPlayback.this) {
                if (settleTimerRunnable == this) {
                    playbackSettleTimerStarted = false;
                }
            }
        }
    }

    /**
     * Locks the same monitor as the runnable's check, so replacing settleTimerRunnable and
     * clearing the flag cannot interleave. With delay_playback_settle 2000 the window stays open
     * for 2000 ms; a value of 0 or less opens no window, and stalls and errors are handled
     * normally.
     */
    private synchronized void startPlaybackSettleTimer() {
        cancelPlaybackSettleTimer();
        playbackSettleTimerStarted = false;
        long settleTime = stream.configuration.getLong("delay_playback_settle");
        Log.d(TAG, "PlaybackSettleTimer: startPlaybackSettleTimer() called (" + settleTime + ")");
        if (0 < settleTime) {
            playbackSettleTimerStarted = true;
            settleTimerRunnable = new SettleTimerRunnable();
            settleHandler.postDelayed(settleTimerRunnable, settleTime);
        } else {
            Log.d(TAG, "PlaybackSettleTimer: PlaybackSettleTimer does not started: error delay");
        }
    }

    /**
     * Removes the pending runnable, if there is one, and closes the window at once;
     * settleTimerRunnable keeps its old value.
     */
    private synchronized void cancelPlaybackSettleTimer() {
        Log.d(TAG, "PlaybackSettleTimer: cancelPlaybackSettleTimer() called (cancel)");
        if (null != settleTimerRunnable) {
            settleHandler.removeCallbacks(settleTimerRunnable);
        }
        playbackSettleTimerStarted = false;
    }

    long getLastPlaybackTime() {
        return lastPlaybackTime;
    }

    void setLastPlaybackTime(long timeMS) {
        lastPlaybackTime = timeMS;
    }

    void setAssetisedSessionActive(boolean active) {
        // Writes only on a change, which leaves the same state as a plain assignment.
        if (assetisedSessionActive != active) {
            assetisedSessionActive = active;
        }
    }

    boolean isAssetisedSessionActive() {
        return assetisedSessionActive;
    }

    private void addConsumptionMethodEventToQueue(final String consumptionMethod, final long offset) {
        // The method is identified by its FNV hash, and the hash and the text are also passed to
        // NetworkManager.sendContent.
        final long consumptionMethodId = MonitorUtils.getFNVHashByModule(consumptionMethod);
        EventQueue.getInstance().add(EventsFactory.create(
                context,
                stream.configuration,
                125,
                System.currentTimeMillis(),
                new long[]{consumptionMethodId},
                stream.getRegisters(), offset));
        NetworkManager.sendContent(context, 2, consumptionMethodId, consumptionMethod);
    }

    private void sendVideoOnDemandEvent(final long timeMs, final long offset, final Monitor.IdentifiedType identifiedType, final String identifier) {
        // For URL identifiers the address lookup may replace the plain request event; other
        // identifier types always get the plain event.
        boolean sendEvent = true;
        if (Monitor.IdentifiedType.URL == identifiedType) {
            sendEvent = sendVideoOnDemandEventWithIpAddress(timeMs, offset, identifier);
        }

        if (sendEvent) {
            EventQueue.getInstance().add(EventsFactory.create(context,
                    stream.configuration,
                    251,
                    timeMs,
                    null,
                    stream.getRegisters(),
                    offset));
        }
    }

    /**
     * @return true when the caller still has to send the plain video-on-demand request event
     */
    private boolean sendVideoOnDemandEventWithIpAddress(final long timeMs, final long offset, final String url) {
        // Stays true when the URL cannot be parsed or has no host, and the caller then sends the
        // plain event.
        boolean sendEvent = true;
        try {
            URI uri = new URI(url);
            final String domain = uri.getHost();
            if (null != domain) {
                // URI.getPort gives -1 when the URL has no explicit port, and that value is sent
                // as it is.
                final long port = uri.getPort();
                long[] metaData = null;
                if (MonitorUtils.isIpAddress(domain)) {
                    sendEvent = false;
                    final long ipAddress = MonitorUtils.ipAddressToLong(domain);
                    // An address that converts to 0 sends the event without metadata.
                    if (0 != ipAddress) {
                        metaData = new long[]{-1, ipAddress, port};
                    }
                    EventQueue.getInstance().add(EventsFactory.create(context,
                            stream.configuration,
                            251,
                            timeMs,
                            metaData,
                            stream.getRegisters(), offset));
                } else {
                    sendEvent = false;
                    // A host name is resolved asynchronously. The Handler built without a Looper
                    // is bound to the Looper of the thread calling this method, so the reply is
                    // handled there. The resulting event keeps the request's timeMs, and a reply
                    // whose object is not a Long sends nothing.
                    NetworkManager.loadIpAddressFromDomain(context, domain, new Messenger(new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            long[] metaData = null;
                            if (null != message.obj && message.obj instanceof Long) {
                                long ipAddress = (Long) message.obj;
                                if (0 != ipAddress) {
                                    metaData = new long[]{0, 0, ipAddress, port};
                                }
                                EventQueue.getInstance().add(EventsFactory.create(context,
                                        stream.configuration,
                                        258,
                                        timeMs,
                                        metaData,
                                        stream.getRegisters(), offset));
                            }
                        }
                    }));
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "Can not get domain from url", e);
        }
        return sendEvent;
    }

    long getContentId() {
        return contentId;
    }

    void detectIdByUrl(final String url, long contentId) {
        // Hashes the URL itself unless it is empty or names a local file, in which case the given
        // contentId is kept.
        if (!TextUtils.isEmpty(url) && !MonitorUtils.isLocalFile(url)) {
            long id = MonitorUtils.getFNVHashByModule(url);
            Log.d(TAG, "ContentId: " + id);
            setContentId(id);
        } else {
            setContentId(contentId);
        }
    }

    void setContentId(long contentId) {
        Log.d(TAG, "[content_id] setContentId(long) called with value " + contentId);
        this.contentId = contentId;
    }

    private void sendMediaOffsetEvent(long timestamp, long mediaOffset) {
        // Example: a position of 12345 ms is sent as 12 seconds and 345 ms. The drift check
        // interval restarts at timestamp.
        if (lastMediaOffset != mediaOffset) {
            long seconds = mediaOffset / 1000;
            long fraction = mediaOffset % 1000;
            EventQueue.getInstance().add(EventsFactory.create(context,
                    stream.configuration,
                    551,
                    System.currentTimeMillis(),
                    new long[]{seconds, fraction},
                    stream.getRegisters()));

            lastMediaOffset = mediaOffset;
            lastMediaOffsetCheckTime = timestamp;
        }
    }

    private void sendMediaOffsetEventIfDrift(long timestamp, long playTime) {
        // Sends an offset event only when the position changed, playback is playing and not
        // paused, and the media advance differs from the elapsed time by at least offsetdrift
        // scaled by the rate. Example: offsetdrift 500, rate 1, 10000 ms elapsed and 9000 ms of
        // media advance give |10000 - 9000| = 1000 ≥ 500, so an event is sent. At rate 1.5, 10000
        // elapsed ms become 10000 * 150 / 100 = 15000 expected.
        if (getLastPlaybackTime() != playTime && playing && !isPause) {
            long timeDelta = (timestamp - lastMediaOffsetCheckTime);
            long offsetDelta = (playTime - lastMediaOffset);
            long timeDeltaResult = timeDelta * (long) (lastReplayRate * 100) / 100;
            if (Math.abs(timeDeltaResult - offsetDelta) >= (long) Math.abs(stream.configuration.getLong("offsetdrift") * lastReplayRate)) {
                sendMediaOffsetEvent(timestamp, playTime);
            }
        }
    }

    void sendPendingPvrEvent() {
        // Releases the held recording start event once and sets contentId to -1; the event keeps
        // the content id it was built with.
        if (null != pendingPvrStartEvent) {
            setContentId(-1);
            EventQueue.getInstance().add(pendingPvrStartEvent);
            pendingPvrStartEvent = null;
        }
    }

    long getCurrentPlaybackPosition(long time) {
        // Elapsed time since the offset-corrected start, pauses included; for example, a start at
        // 1000 and a time of 4000 give 3000.
        return time - playbackStartedTime;
    }

    void resetVariables() {
        // Returns the playback state to its starting values and cancels any settle window.
        mediaType = Monitor.MediaType.UNKNOWN;
        startCause = Monitor.StartCause.UNKNOWN;
        streamType = Monitor.StreamType.AUDIO;
        contentId = -2;
        identifier = "UNKNOWN";
        identifiedType = Monitor.IdentifiedType.UNKNOWN;
        mediaUrl = "UNKNOWN";
        method = Monitor.DeliveryType.UNKNOWN;
        startRequestTime = 0;
        // -1 rather than the 0 used at construction, so a seek to position 0 is not taken as a
        // duplicate.
        lastPlaybackTime = -1;
        playbackResumedTime = 0;
        lastReplayRate = 1f;
        lastTime = 0;
        lastPlaybackProgressCall = 0;
        lastPauseTimeMills = 0;
        timeInPause = 0;
        audioLanguage = new long[]{0, 0};
        playing = false;
        isStalled = false;
        isPause = false;
        audioStarted = false;
        videoStarted = false;
        audioResumed = false;
        videoResumed = false;
        audioStartedTime = 0;
        videoStartedTime = 0;
        playbackStartedTime = 0;
        lastKnownProgressPlayingTime = 0;
        // The averages get new Rate objects here, instead of being cleared as the stop does.
        indicatedAudioBitAverageRate = new Rate();
        observedAudioBitAverageRate = new Rate();
        indicatedVideoBitAverageRate = new Rate();
        observedVideoBitAverageRate = new Rate();
        indicatedFrameAverageRate = new Rate();
        observedFrameAverageRate = new Rate();
        referenceCode = null;
        pendingPvrStartEvent = null;
        playbackWasStarted = false;
        setAssetisedSessionActive(false);
        playbackSettleTimerStarted = false;
        cancelPlaybackSettleTimer();
    }
}
