/*
 * Connects a player's analytics export to MonitorAgent, turning player events into per-stream
 * monitoring calls. The constructor initialises the agent once per process. enableVOVMXAdapter
 * then logs in with the static configuration and registers the inner listener on the player. Each
 * player notification queues a runner on a single-thread pool; under the static lock it fetches a
 * JSON array packet, and parseAnalyticsExport maps each tagged item to agent calls keyed by the
 * shared streamHandle. Events seen before the first "playing" item are queued and replayed then,
 * and a Timer sends progress every REPORT_INTERVAL. disableVOVMXAdapter drains the last packet,
 * waits for the runners, frees the handle and logs out.
 */
package com.telvinex.VOVMXLibrary;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Pair;

import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorAgent;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPUtils.voLog;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods act on the stream handle that the listener keeps up to date, so they only
 * address a live stream between an "open" item and the following "stop" item.
 */
public class VOVMXAdapter {
    /**
     * Set and cleared only inside mLock by enable and disable; null whenever the adapter is not
     * enabled.
     */
    private VOCommonPlayer mPlayer = null;
    /**
     * Integer.MIN_VALUE means no stream is open. An "open" item assigns it, a live resume replaces
     * it, and "stop" and destroy reset it. The public wrapper methods pass whatever value it holds
     * at the time.
     */
    private int streamHandle = Integer.MIN_VALUE;
    private static final String TAG = "@@@VOVMXAdapter";
    /**
     * End cause that a "stop" item reports unless that item's "cat" is "end". An "end" item or
     * stop() changes it, and every "stop" item restores TERMINATED_BY_USER.
     */
    private Monitor.EndCause mEndCause = Monitor.EndCause.TERMINATED_BY_USER;
    /**
     * One listener per adapter, reused across enable and disable cycles; setPlayer and destroy
     * attach and detach the player.
     */
    private voVMXAnalyticsExportListener mAnalyticsExportListener = new voVMXAnalyticsExportListener();

    /**
     * Only these two exporter types, read from the player in enableVOVMXAdapter, let the adapter
     * enable itself.
     */
    private final static Integer ANALYTICSEXPORT_TYPE_VERSPECTIVE_ONLY = 5;
    private final static Integer ANALYTICSEXPORT_TYPE_VERSPECTIVE_WITH_VOAE = 6;

    /**
     * Maps the "cat" field of a "playing" item to a stream type. Any other value gives null, and
     * then none of the video or audio started or resumed calls match.
     */
    private static Map<String, Monitor.StreamType> streamTypeMap = new HashMap<String, Monitor.StreamType>();
    static {
        streamTypeMap.put("aud", Monitor.StreamType.AUDIO);
        streamTypeMap.put("vid", Monitor.StreamType.VIDEO);
        streamTypeMap.put("av",  Monitor.StreamType.AUDIO_VIDEO);
    }
    /**
     * Static and shared: getAttributes is read at each enable, and REPORT_INTERVAL is read when a
     * heartbeat is scheduled, so changes apply from the next enable or the next first "playing"
     * item.
     */
    public static VOVMXConfiguration configuration = new VOVMXConfiguration();

    /**
     * Kinds of event that are held, with their item timestamp, in delayedEventQueue until the
     * first "playing" item or a "stop" item replays them.
     */
    private enum DELAY_EVENT {
        PLAYBACK_REQUESTED,
        DATA_LOAD_STARTED,
        DATA_LOAD_COMPLETE,
        DATA_LOAD_BUFFER,
        DATA_LOAD_ERROR;
    }

    /**
     * Static, so MonitorAgent.init runs only for the first adapter built in the process.
     */
    private static boolean isInited = false;
    /**
     * Static; disableVOVMXAdapter does its teardown only when this is true.
     */
    private static boolean isEnabled = false;
    /**
     * A single thread, so runners parse packets one at a time and in the order the player
     * notified.
     */
    private final ExecutorService pool;
    /**
     * Static and shared by all adapters: it orders runner parsing against enable and disable, and
     * destroy releases and retakes it while waiting.
     */
    private static ReentrantLock mLock = new ReentrantLock();

    /**
     * Initialises the agent only on the first construction; every adapter still gets its own
     * one-thread pool.
     */
    public VOVMXAdapter(Application app) {
        if (!isInited) {
            MonitorAgent.getInstance().init(app);
            isInited = true;
        }

        pool = Executors.newFixedThreadPool(1);
    }

    /**
     * Proceeds only when the player's exporter type is 5 or 6; otherwise it only logs an error and
     * nothing changes. Under mLock it records the player, logs in with the current configuration
     * attributes, turns export on, and hands the player to the listener before registering it, so
     * the first notification already finds commonPlayer set.
     */
    public void enableVOVMXAdapter(VOCommonPlayer player) {
        Integer exporterType = (Integer)player.getParameter(65608);

        if ((player != null) && (ANALYTICSEXPORT_TYPE_VERSPECTIVE_WITH_VOAE.equals(exporterType) || ANALYTICSEXPORT_TYPE_VERSPECTIVE_ONLY.equals(exporterType))) {
            mLock.lock();
            isEnabled = true;
            mPlayer = player;

            Map<Monitor.LoginAttribute, Object> loginAttrs = configuration.getAttributes();
            MonitorAgent.getInstance().login(loginAttrs);

            mPlayer.enableAnalyticsExport(true);
            mAnalyticsExportListener.setPlayer(mPlayer);
            mPlayer.setAnalyticsVoExportListener(mAnalyticsExportListener);
            voLog.i(TAG, "Generated Uid is %s", MonitorAgent.getInstance().getGeneratedUid());
            mLock.unlock();
        }
        else {
            voLog.e("VOVMXAdapter", "License check failed.");
        }
    }

    /**
     * destroy runs before export is turned off and the player is dropped, because it reads the
     * last packet from the player and may parse it. Calling this while not enabled does nothing.
     */
    public void disableVOVMXAdapter() {
        mLock.lock();
        if (isEnabled) {
            mAnalyticsExportListener.destroy();
            mPlayer.enableAnalyticsExport(false);
            mPlayer.setAnalyticsVoExportListener(null);
            mPlayer = null;
            MonitorAgent.getInstance().logout();

            isEnabled = false;
        }
        mLock.unlock();
    }

    /**
     * Forwards to the agent with the current streamHandle and maps the resulting status through
     * translateReturnCode, as the next three methods also do.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE genericAttributesChange(Map<Monitor.GenericAttributeKey, String> genericAttributes) {
        return translateReturnCode(MonitorAgent.getInstance().genericAttributesChangeWithStreamHandle(streamHandle, genericAttributes));
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE playbackConsumptionMethodChange(long eventTimeMS, String consumptionMethod) {
        return translateReturnCode(MonitorAgent.getInstance().playbackConsumptionMethodChangeWithStreamHandle(streamHandle, eventTimeMS, consumptionMethod));
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE playbackMetadataChange(long eventTimeMS, Map<String, String>metadata){
        return translateReturnCode(MonitorAgent.getInstance().playbackMetadataChangeWithStreamHandle(streamHandle, eventTimeMS, metadata));
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE applicationStatus(Monitor.AreaType area, Monitor.AppStatus status, int version) {
        return translateReturnCode(MonitorAgent.getInstance().applicationStatus(area, status, version));
    }

    /**
     * Passes straight through to the agent, with no handle and no status mapping.
     */
    public String encode(String original_uri) {
        return MonitorAgent.getInstance().encode(original_uri);
    }

    /**
     * Delegates to the listener, which records the cause and flags the stop so the later "stop"
     * item does not send its own stop request.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE stop(Monitor.EndCause endCause) {
        return translateReturnCode(mAnalyticsExportListener.stop(endCause));
    }

    /**
     * The fields are static, so each with... method writes class-wide values even though it is
     * called on an instance and returns that instance for chaining.
     */
    public static class VOVMXConfiguration {
        private static Object APP_ID = "DefaultAppID";
        private static Object VMX_OPERATOR_CODE = "12345";
        private static Object MIRIMON_URL = "http://staging-server.example";
        private static Object SUBSCRIBER_ID = "DefaultSubsID";
        private static Object USER_ID = "DefaultUser";
        private static Object USER_TYPE;

        /**
         * Public and settable directly, which skips the clamp in setReportInterval. The heartbeat
         * divides it by 1000 with integer division.
         */
        public static long REPORT_INTERVAL = 1000; // Minimum: 1000ms = 1sec

        public VOVMXConfiguration withAppID(Object appID) {
            APP_ID = appID;
            return this;
        }

        public VOVMXConfiguration withGDOperatorCode(Object VMX_OPERATOR_CODE) {
            this.VMX_OPERATOR_CODE = VMX_OPERATOR_CODE;
            return this;
        }

        public VOVMXConfiguration withMirimonUrl(Object MIRIMON_URL) {
            this.MIRIMON_URL = MIRIMON_URL;
            return this;
        }

        public VOVMXConfiguration withSubscriberID(Object SUBSCRIBER_ID) {
            this.SUBSCRIBER_ID = SUBSCRIBER_ID;
            return this;
        }

        public VOVMXConfiguration withUserID(Object USER_ID) {
            this.USER_ID = USER_ID;
            return this;
        }

        public VOVMXConfiguration withUserType(Object USER_TYPE) {
            this.USER_TYPE = USER_TYPE;
            return this;
        }

        public void setReportInterval(long reportInterval) {
            // Clamps the value to at least one second: 500 becomes 1000, and 2500 stays 2500.
            REPORT_INTERVAL = Math.max(1000, reportInterval);
        }

        /**
         * Builds a new map on each call. USER_TYPE is included only once it has been set to a
         * non-null value.
         */
        Map<Monitor.LoginAttribute, Object> getAttributes(){
            Map<Monitor.LoginAttribute, Object> loginAttributes = new HashMap<Monitor.LoginAttribute, Object>();

            loginAttributes.put(Monitor.LoginAttribute.APP_ID, APP_ID);
            loginAttributes.put(Monitor.LoginAttribute.GD_OPERATOR_CODE, VMX_OPERATOR_CODE);
            loginAttributes.put(Monitor.LoginAttribute.MIRIMON_URL, MIRIMON_URL);
            loginAttributes.put(Monitor.LoginAttribute.SUBSCRIBER_ID, SUBSCRIBER_ID);
            loginAttributes.put(Monitor.LoginAttribute.USER_ID, USER_ID);
            if(USER_TYPE != null) {
                loginAttributes.put(Monitor.LoginAttribute.USER_TYPE, USER_TYPE);
            }
            return loginAttributes;
        }
    }

    /**
     * Receives export notifications and holds the per-session state. Runner threads, the heartbeat
     * Timer thread and GetIpAddressTask's completion all read or write these fields.
     */
    private class voVMXAnalyticsExportListener implements VOOSMPAnalyticsExportListener {
        private static final String TAG = "@@@VOVMXAnalyticsExport";
        private VOCommonPlayer commonPlayer = null;
        private Timer m_heartbeatTimer;

        /**
         * Created on the first "open" item and reset on later ones. Every position fallback uses
         * it, so items other than "open" need an earlier "open".
         */
        private voVMXAnalyticsLiveStreamingTimer streamingTimer = null;
        /**
         * True after a "pause", "seek" or "suspend" item until the next "playing" item, which then
         * reports a resume instead of a first start.
         */
        private boolean isPaused = false;
        /**
         * Set by stop(). The "stop" item reads it to skip a second stop request and then clears
         * it.
         */
        private boolean stopRequested = false;
        private boolean isLiveStreaming = false;
        /**
         * The first "start" item and the first "playing" item of a session do one-time work. Both
         * counters return to zero on "stop".
         */
        private int startCnt = 0;
        private int playingCnt = 0;

        /**
         * Empty until an "open" item arrives. While it is empty, the first "start" item does not
         * queue DATA_LOAD_STARTED.
         */
        private String openUri = "";
        /**
         * Bit rates from "sbr", "pbr" and "hlsmedia" items; the heartbeat divides them by 1000.
         * vbr and abr return to zero on every "open" item.
         */
        private int vbr = 0;
        private int abr = 0;
        private int ibr = 0;
        private int fr = 0;

        /**
         * Frame drops counted since the last heartbeat, which reads it and then sets it back to
         * zero.
         */
        private int frDrp = 0;

        /**
         * Player max position minus current position, taken at the first "start" item. A live
         * resume compares it against the current gap, with 5000 of slack, to choose a media type.
         */
        private long offset = 0;
        private int width = 0;
        private int height = 0;
        /**
         * Reported with the audio started calls and language changes; "audlang" items overwrite it
         * with the first two characters of "lang".
         */
        private String audioLang = "en";
        private long playbackRequestedTs = 0;
        /**
         * Concurrent queue, because runners fill it and handleQueuingEvent drains it.
         */
        private ConcurrentLinkedQueue<Pair<DELAY_EVENT, Long>> delayedEventQueue = new ConcurrentLinkedQueue<>();

        private Monitor.StreamType streamType = Monitor.StreamType.AUDIO_VIDEO;
        private Monitor.MediaType mediaType = Monitor.MediaType.UNKNOWN;

        /**
         * Holds one fixed entry, set in the constructor, and is passed with every playback request
         * and data load start.
         */
        final Map<Monitor.GenericAttributeKey, String> genericAttributes = new HashMap<Monitor.GenericAttributeKey, String>();
        final Monitor.IdentifiedType identifiedType = Monitor.IdentifiedType.URL;

        /**
         * Every submitted Future is kept so that destroy can wait for all of them.
         */
        private ArrayList<Future<?>> runners = new ArrayList<Future<?>>();

        voVMXAnalyticsExportListener(){
            genericAttributes.put(Monitor.GenericAttributeKey.KEY_0, "GENERIC_ATTRIBUTE_1");
        }

        void setPlayer(VOCommonPlayer player) {
            commonPlayer = player;
        }

        /**
         * Does no parsing on the calling thread; it only queues a runner, which takes the packet
         * later under mLock.
         */
        @Override
        public void onVOAnalyticsEvent() {
            runners.add(pool.submit(new voVMXAnalyticsRunner()));
        }

        private class voVMXAnalyticsRunner implements Runnable {
            @Override
            public void run() {
                // Looper.prepare throws if the thread already has a Looper, and the pool reuses
                // its single thread, so only the first runner prepares one.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                try {
                    mLock.lock();
                    // destroy nulls commonPlayer, so runners that start after teardown do nothing.
                    if (commonPlayer != null) {
                        String analytics_str = commonPlayer.getAnalyticsVoExportPacket();
                        try {
                            // A malformed packet only logs the JSONException; other exceptions
                            // reach the outer catch, and the lock is released in finally in both
                            // cases.
                            JSONArray analytics_array = new JSONArray(analytics_str);
                            parseAnalyticsExport(analytics_array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch(Exception e) {
                    voLog.e(TAG, "Exception caught from Verspective.");
                    e.printStackTrace();
                } finally {
                    mLock.unlock();
                }
            }
        }

        /**
         * Walks the items in order and dispatches on the tag "t". Positions come from
         * getUTCPosition for live streams and from "ps", "tps" or getPosition otherwise. A
         * negative value falls back to streamingTimer, and an agent latency is passed as now minus
         * the item's "ts". A missing field throws JSONException, which ends the loop and skips the
         * rest of the packet.
         */
        private void parseAnalyticsExport(JSONArray analytics_array) {
            try {
                for (int i = 0; i < analytics_array.length(); i++) {
                    JSONObject item = analytics_array.getJSONObject(i);

                    String tag = item.getString("t");
                    if (tag.equals("open")) {
                        // Starts a session: gets a new handle, reports the EPG area active, and
                        // queues the playback request rather than sending it. The flush runs only
                        // after a "playing" item has set streamType.
                        streamHandle = MonitorAgent.getInstance().getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK);
                        checkRet(MonitorAgent.getInstance().applicationStatus(Monitor.AreaType.EPG, Monitor.AppStatus.ACTIVE, 200, (System.currentTimeMillis() - item.getLong("ts"))));
                        openUri = item.getString("uri");
                        streamType = Monitor.StreamType.AUDIO_VIDEO;
                        isLiveStreaming = commonPlayer.isLiveStreaming();
                        mediaType = isLiveStreaming ? Monitor.MediaType.LINEAR_CHANNEL : Monitor.MediaType.ON_DEMAND;

                        delayedEventQueue.add(new Pair<>(DELAY_EVENT.PLAYBACK_REQUESTED, item.getLong("ts")));

                        vbr = 0;
                        abr = 0;

                        // The timer outlives sessions: it is built once, and later "open" items
                        // reset it to its reference value before starting it.
                        if (streamingTimer == null) {
                            streamingTimer = new voVMXAnalyticsLiveStreamingTimer();
                        } else {
                            streamingTimer.reset();
                        }

                        streamingTimer.start();
                    } else if (tag.equals("open_fin")) {
                    } else if (tag.equals("start")) {
                        // Only the first "start" item of a session records offset, starts the
                        // server lookup for on-demand media and queues DATA_LOAD_STARTED; later
                        // ones only increment the count.
                        if (startCnt == 0) {
                            offset = commonPlayer.getMaxPosition() - commonPlayer.getPosition();

                            if (mediaType == Monitor.MediaType.ON_DEMAND) {
                                // Resolves the host off this thread; the result is reported from
                                // onPostExecute together with this item's timestamp.
                                new GetIpAddressTask().execute(openUri, item.getLong("ts"));
                            }
                            if (!openUri.equals("")) {
                                delayedEventQueue.add(new Pair<>(DELAY_EVENT.DATA_LOAD_STARTED, item.getLong("ts")));
                            }
                        }
                        startCnt++;
                    } else if (tag.equals("playing")) {
                        // streamType and mediaType are refreshed on every "playing" item, before
                        // any queued event is flushed or any started call is made.
                        streamType = streamTypeMap.get(item.getString("cat"));

                        isLiveStreaming = commonPlayer.isLiveStreaming();
                        mediaType = isLiveStreaming ? Monitor.MediaType.LINEAR_CHANNEL : Monitor.MediaType.ON_DEMAND;

                        // Resuming from pause, seek or suspend. A live stream is reported as a
                        // stop on the old handle followed by a new request and start on a fresh
                        // handle. The new media type is LINEAR_CHANNEL when the current gap is at
                        // most offset + 5000, otherwise NETWORK_PVR: with offset 2000, a gap of
                        // 6000 gives LINEAR_CHANNEL and a gap of 9000 gives NETWORK_PVR.
                        if (isPaused) {
                            isPaused = false;
                            if (isLiveStreaming) {
                                // A non-negative UTC position resynchronises the timer; a negative
                                // one is replaced by the timer estimate at the item's time.
                                long finalPosition = commonPlayer.getUTCPosition();
                                if (finalPosition < 0) {
                                    finalPosition = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                                } else {
                                    streamingTimer.setPosition(finalPosition);
                                }

                                checkRet(MonitorAgent.getInstance().playbackStoppedWithStreamHandle(streamHandle, finalPosition, Monitor.EndCause.TERMINATED_BY_APP, System.currentTimeMillis() - item.getLong("ts")));
                                streamHandle = MonitorAgent.getInstance().getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK);
                                checkRet(MonitorAgent.getInstance().playbackRequestWithStreamHandle(Monitor.IdentifiedType.URL, openUri, streamHandle, Monitor.DeliveryType.STREAM,
                                        (commonPlayer.getMaxPosition() - commonPlayer.getPosition()) <= (offset + 5 * 1000) ? Monitor.MediaType.LINEAR_CHANNEL : Monitor.MediaType.NETWORK_PVR, streamType,
                                        Monitor.StartCause.APP_USER_INPUT, openUri, "", genericAttributes, new HashMap<>(), System.currentTimeMillis() - item.getLong("ts")));

                                if (streamType == Monitor.StreamType.AUDIO_VIDEO || streamType == Monitor.StreamType.VIDEO) {
                                    checkRet(MonitorAgent.getInstance().playbackStartedVideoWithStreamHandle(streamHandle, finalPosition, width, height, System.currentTimeMillis() - item.getLong("ts")));
                                }
                                if (streamType == Monitor.StreamType.AUDIO_VIDEO || streamType == Monitor.StreamType.AUDIO) {
                                    checkRet(MonitorAgent.getInstance().playbackStartedAudioWithStreamHandle(streamHandle, finalPosition, audioLang, System.currentTimeMillis() - item.getLong("ts")));
                                }
                            } else {
                                // On demand, the session-level resume uses the item's "ps", while
                                // the per-track calls use the player position, or the timer
                                // estimate when that position is negative.
                                checkRet(MonitorAgent.getInstance().playbackResumedWithStreamHandle(streamHandle, item.getLong("ps"), System.currentTimeMillis() - item.getLong("ts")));

                                long position = commonPlayer.getPosition();
                                if (position < 0) {
                                    position = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                                }

                                if (streamType == Monitor.StreamType.AUDIO_VIDEO || streamType == Monitor.StreamType.VIDEO) {
                                    checkRet(MonitorAgent.getInstance().playbackResumedVideoWithStreamHandle(streamHandle, position, System.currentTimeMillis() - item.getLong("ts")));
                                }

                                if (streamType == Monitor.StreamType.AUDIO_VIDEO || streamType == Monitor.StreamType.AUDIO) {
                                    checkRet(MonitorAgent.getInstance().playbackResumedAudioWithStreamHandle(streamHandle, position, System.currentTimeMillis() - item.getLong("ts")));
                                }
                            }

                            // Restarts the timer's counting, which pause and suspend stopped; a
                            // call on a running timer keeps its base time.
                            streamingTimer.start();
                        }
                        // On the first "playing" item, the queued request and data-load events are
                        // flushed before content-ready and started calls, and the heartbeat starts
                        // with no delay.
                        if (playingCnt == 0) {
                            handleQueuingEvent();

                            // Initialize heartbeat timer.
                            m_heartbeatTimer = new Timer();
                            m_heartbeatTimer.schedule(new heartbeatTask(), 0, VOVMXConfiguration.REPORT_INTERVAL);

                            checkRet(MonitorAgent.getInstance().contentReadyToPlayWithStreamHandle(streamHandle, 0, System.currentTimeMillis() - item.getLong("ts")));

                            // On demand, a position of 0 is kept as the real start. Only a live
                            // stream with a non-positive UTC position falls back to the timer.
                            long finalPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition();
                            if (finalPosition <= 0 && isLiveStreaming) {
                                finalPosition = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                            }
                            if (streamType == Monitor.StreamType.AUDIO_VIDEO || streamType == Monitor.StreamType.VIDEO) {
                                checkRet(MonitorAgent.getInstance().playbackStartedVideoWithStreamHandle(streamHandle, finalPosition, width, height, System.currentTimeMillis() - item.getLong("ts")));
                            }
                            if (streamType == Monitor.StreamType.AUDIO_VIDEO || streamType == Monitor.StreamType.AUDIO) {
                                checkRet(MonitorAgent.getInstance().playbackStartedAudioWithStreamHandle(streamHandle, finalPosition, audioLang, System.currentTimeMillis() - item.getLong("ts")));
                            }
                        }
                        playingCnt++;
                    } else if (tag.equals("seek")) {
                        // If playback was running, a pause at the pre-seek position is reported
                        // before the seek; if already paused, only the seek is reported. Live
                        // pre-seek position is UTC minus "tps" plus "ps": UTC 100000, tps 40000
                        // and ps 30000 give 90000.
                        if (!isPaused) {
                            isPaused = true;
                            long finalPosition = isLiveStreaming ? commonPlayer.getUTCPosition() - item.getLong("tps") + item.getLong("ps") : item.getLong("ps");
                            if (finalPosition < 0) {
                                finalPosition = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                            } else {
                                streamingTimer.setPosition(finalPosition);
                            }

                            checkRet(MonitorAgent.getInstance().playbackPausedWithStreamHandle(streamHandle, finalPosition, System.currentTimeMillis() - item.getLong("ts")));

                            // Moves the timer by the seek distance: "tps" 40000 minus "ps" 30000
                            // moves it 10000 ahead.
                            streamingTimer.seek(item.getLong("tps") - item.getLong("ps"));

                            finalPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : item.getLong("tps");
                            if (finalPosition < 0) {
                                finalPosition = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                            } else {
                                streamingTimer.setPosition(finalPosition);
                            }

                            checkRet(MonitorAgent.getInstance().playbackSeekWithStreamHandle(streamHandle, finalPosition, System.currentTimeMillis() - item.getLong("ts")));
                        } else {
                            streamingTimer.seek(item.getLong("tps") - item.getLong("ps"));

                            long finalPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : item.getLong("tps");
                            if (finalPosition < 0) {
                                finalPosition = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                            } else {
                                streamingTimer.setPosition(finalPosition);
                            }

                            checkRet(MonitorAgent.getInstance().playbackSeekWithStreamHandle(streamHandle, finalPosition, System.currentTimeMillis() - item.getLong("ts")));
                        }
                    } else if (tag.equals("pause")) {
                        isPaused = true;
                        streamingTimer.pause();

                        long finalPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : item.getLong("ps");
                        if (finalPosition < 0) {
                            finalPosition = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                        }

                        checkRet(MonitorAgent.getInstance().playbackPausedWithStreamHandle(streamHandle, finalPosition, System.currentTimeMillis() - item.getLong("ts")));
                    } else if (tag.equals("stop")) {
                        // Flushes queued events first, so a session that never reached "playing"
                        // still reports its request and loads before the stop.
                        handleQueuingEvent();

                        if (!stopRequested) {
                            checkRet(MonitorAgent.getInstance().playbackStopRequestedWithStreamHandle(streamHandle, System.currentTimeMillis() - item.getLong("ts")));
                        }

                        // A non-positive UTC position on a live stream falls back to the timer; on
                        // demand the item's "ps" is used as given.
                        long finalPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : item.getLong("ps");
                        if (finalPosition <= 0 && isLiveStreaming) {
                            finalPosition = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                        }
                        checkRet(MonitorAgent.getInstance().playbackStoppedWithStreamHandle(streamHandle, finalPosition, item.getString("cat").equals("end") ? Monitor.EndCause.END_OF_ASSET : mEndCause,
                                System.currentTimeMillis() - item.getLong("ts")));

                        // Cancelling here keeps the heartbeat from reporting on a closed session;
                        // purge drops the cancelled task from the Timer's queue.
                        if (m_heartbeatTimer != null) {
                            m_heartbeatTimer.cancel();
                            m_heartbeatTimer.purge();
                            m_heartbeatTimer = null;
                        }

                        // Returns every per-session field to its initial value, so the next "open"
                        // item starts a clean session. The handle goes back to MIN_VALUE, which
                        // the heartbeat also treats as no stream.
                        streamingTimer.reset();
                        startCnt = 0;
                        playingCnt = 0;
                        isPaused = false;
                        stopRequested = false;
                        offset = 0;
                        mEndCause = Monitor.EndCause.TERMINATED_BY_USER;
                        streamHandle = Integer.MIN_VALUE;
                        delayedEventQueue.clear();
                        checkRet(MonitorAgent.getInstance().applicationStatus(Monitor.AreaType.EPG, Monitor.AppStatus.INACTIVE, 200,(System.currentTimeMillis() - item.getLong("ts"))));
                    } else if (tag.equals("end")) {
                        // Only records the cause; the following "stop" item reports it.
                        mEndCause = Monitor.EndCause.END_OF_ASSET;
                    } else if (tag.equals("buffer")) {
                        // Underruns after the first "playing" item go out at once; earlier ones
                        // wait in the queue with their timestamp.
                        if (playingCnt > 0) {
                            checkRet(MonitorAgent.getInstance().dataLoadErrorWithStreamHandle(streamHandle, Monitor.LoadErrorType.DATA_UNDERRUN, 0, System.currentTimeMillis() - item.getLong("ts")));
                        } else {
                            delayedEventQueue.add(new Pair<>(DELAY_EVENT.DATA_LOAD_BUFFER, item.getLong("ts")));
                        }
                    } else if (tag.equals("fail")) {
                    } else if (tag.equals("suspend")) {
                        isPaused = true;
                        streamingTimer.pause();

                        long finalPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : item.getLong("ps");
                        if (finalPosition < 0) {
                            finalPosition = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                        } else {
                            streamingTimer.setPosition(finalPosition);
                        }

                        checkRet(MonitorAgent.getInstance().playbackPausedWithStreamHandle(streamHandle, finalPosition, System.currentTimeMillis() - item.getLong("ts")));
                    } else if (tag.equals("wakeup")) {
                    } else if (tag.equals("coderr")) {
                        // Each codec error is reported as a count of 1 at position 0.
                        checkRet(MonitorAgent.getInstance().playbackErrorReportWithStreamHandle(streamHandle, 0, streamType, Monitor.PlaybackErrorType.FRAME_ERROR, 1));
                    } else if (tag.equals("sfr")) {
                        fr = item.getInt("fps");
                    } else if (tag.equals("frdrp")) {
                        // Each dropped frame is counted for the next heartbeat and also reported
                        // on its own as a count of 1.
                        frDrp++;
                        checkRet(MonitorAgent.getInstance().playbackErrorReportWithStreamHandle(streamHandle, 0, streamType, Monitor.PlaybackErrorType.FRAME_LOSS, 1));
                    } else if (tag.equals("pbr")) {
                        ibr = item.getInt("br");
                    } else if (tag.equals("vidres")) {
                        int newWidth = item.getInt("w");
                        int newHeight = item.getInt("h");
                        // Only a real size change updates width and height. Before the first
                        // "playing" item the new size is only stored, for the started video call.
                        if ((newWidth != width) || (newHeight != height)) {
                            width = newWidth;
                            height = newHeight;

                            if (playingCnt != 0) {
                                long finalPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition();
                                if (finalPosition < 0) {
                                    finalPosition = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                                } else {
                                    streamingTimer.setPosition(finalPosition);
                                }
                                checkRet(MonitorAgent.getInstance().playbackResolutionChangeWithStreamHandle(streamHandle, finalPosition, width, height, System.currentTimeMillis() - item.getLong("ts")));
                            }
                        }
                    } else if (tag.equals("audlang")) {
                        // Keeps the first two characters of "lang". A shorter value throws
                        // StringIndexOutOfBoundsException, which the JSONException catch here does
                        // not handle; the runner logs it and the rest of the packet is dropped.
                        audioLang = item.getString("lang").substring(0, 2);

                        if (playingCnt != 0) {
                            long finalPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition();
                            if (finalPosition < 0) {
                                finalPosition = streamingTimer.getPosition(System.currentTimeMillis() - item.getLong("ts"));
                            } else {
                                streamingTimer.setPosition(finalPosition);
                            }
                            checkRet(MonitorAgent.getInstance().playbackLanguageChangeWithStreamHandle(streamHandle, finalPosition, audioLang, System.currentTimeMillis() - item.getLong("ts")));
                        }
                    } else if (tag.equals("sublang")) {
                    } else if (tag.equals("sbr")) {
                        // Both rates are replaced together, and the heartbeat reports them as zero
                        // while paused.
                        vbr = item.getInt("vbr");
                        abr = item.getInt("abr");
                    } else if (tag.equals("segdle")) {
                        // A completed segment download is reported at once after the first
                        // "playing" item and queued before it.
                        if (playingCnt > 0) {
                            checkRet(MonitorAgent.getInstance().dataLoadCompleteWithStreamHandle(streamHandle, System.currentTimeMillis() - item.getLong("ts")));
                        } else {
                            delayedEventQueue.add(new Pair<>(DELAY_EVENT.DATA_LOAD_COMPLETE, item.getLong("ts")));
                        }
                    } else if (tag.equals("segdla")) {
                        // A failed segment download follows the same rule, reported with
                        // LoadErrorType.OTHER.
                        if (playingCnt > 0) {
                            checkRet(MonitorAgent.getInstance().dataLoadErrorWithStreamHandle(streamHandle, Monitor.LoadErrorType.OTHER, 0, System.currentTimeMillis() - item.getLong("ts")));
                        } else {
                            delayedEventQueue.add(new Pair<>(DELAY_EVENT.DATA_LOAD_ERROR, item.getLong("ts")));
                        }
                    } else if (tag.equals("hlsmaster")) {
                    } else if (tag.equals("hlsmedia")) {
                        // Sets the same bit rate field as a "pbr" item.
                        ibr = item.getInt("br");
                    } else if (tag.equals("hlskey")) {
                    } else if (tag.equals("hlsdcn")) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        class GetIpAddressTask extends AsyncTask<Object, Void, String> {
            Long ts = 0L;
            @Override
            protected String doInBackground(Object... input) {
                this.ts = (Long)input[1];
                try {
                    URL baseUrl = new URL((String)input[0]);
                    InetAddress baseUrlInetAddress = InetAddress.getByName(baseUrl.getHost());
                    String serverIP = baseUrlInetAddress.getHostAddress();
                    String serverPort = (baseUrl.getPort() > 0) ? String.valueOf(baseUrl.getPort()) : "8080";
                    return (serverIP + ":" + serverPort);
                } catch (Exception e) {
                    voLog.e("@@@GetIpAddressTask", "IP Address detection error", e);
                    return "0.0.0.0:8080";
                }
            }

            @Override
            protected void onPostExecute(String output) {
                // AsyncTask runs this on the main thread, outside mLock, so it uses the
                // streamHandle current at completion rather than at lookup time.
                sendDataLoadServerResult(output, this.ts);
            }
        }

        private void sendDataLoadServerResult(String ip, Long ts) {
            // The same address string is passed for both server arguments; latency is measured
            // from the originating "start" item.
            checkRet(MonitorAgent.getInstance().dataLoadServerWithStreamHandle(streamHandle, ip, ip, System.currentTimeMillis() - ts));
        }

        /**
         * Drains the queue in arrival order. Each replayed call uses the openUri, mediaType and
         * streamType current at flush time, but the latency from the timestamp stored when the
         * event was queued.
         */
        private void handleQueuingEvent() {
            while(delayedEventQueue.size() > 0) {
                Pair<DELAY_EVENT, Long> delayedEvent = delayedEventQueue.poll();
                switch(delayedEvent.first) {
                    case PLAYBACK_REQUESTED:
                        checkRet(MonitorAgent.getInstance().playbackRequestWithStreamHandle(Monitor.IdentifiedType.URL, openUri, streamHandle, Monitor.DeliveryType.STREAM, mediaType, streamType, Monitor.StartCause.APP_USER_INPUT, openUri, "", genericAttributes, new HashMap<>(), System.currentTimeMillis() - delayedEvent.second));
                        break;
                    case DATA_LOAD_STARTED:
                        checkRet(MonitorAgent.getInstance().dataLoadStartingWithStreamHandle(identifiedType, openUri, streamHandle, mediaType, openUri, genericAttributes, System.currentTimeMillis() - delayedEvent.second));
                        break;
                    case DATA_LOAD_COMPLETE:
                        checkRet(MonitorAgent.getInstance().dataLoadCompleteWithStreamHandle(streamHandle, System.currentTimeMillis() - delayedEvent.second));
                        break;
                    case DATA_LOAD_BUFFER:
                        checkRet(MonitorAgent.getInstance().dataLoadErrorWithStreamHandle(streamHandle, Monitor.LoadErrorType.DATA_UNDERRUN, 0, System.currentTimeMillis() - delayedEvent.second));
                        break;
                    case DATA_LOAD_ERROR:
                        checkRet(MonitorAgent.getInstance().dataLoadErrorWithStreamHandle(streamHandle, Monitor.LoadErrorType.OTHER, 0, System.currentTimeMillis() - delayedEvent.second));
                        break;
                }
            }
        }

        /**
         * Runs on the Timer thread every REPORT_INTERVAL without taking mLock. It skips the tick
         * while there is no player or stream, or before the first "playing" item.
         */
        private class heartbeatTask extends TimerTask {
            public void run() {
                if ((commonPlayer == null) || (streamHandle == Integer.MIN_VALUE) || (playingCnt == 0)) {
                    return;
                }

                long finalPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition();
                if (finalPosition < 0) {
                    // No event time applies here, so the timer estimate is taken at the current
                    // moment.
                    finalPosition = streamingTimer.getPosition();
                } else {
                    streamingTimer.setPosition(finalPosition);
                }

                // Duration is divided by 1000. The audio and video rates are in thousands and
                // reported as zero while paused. The last argument is the frame rate minus drops
                // per second: fr 30 with 6 drops gives 24 at interval 1000 and 27 at 2000, while
                // 1500 also divides by 1.
                MonitorAgent.getInstance().playbackProgressWithStreamHandle(
                        streamHandle,
                        finalPosition,
                        commonPlayer.getDuration() / 1000,
                        !isPaused,
                        0,
                        !isPaused ? abr / 1000 : 0,
                        ibr / 1000,
                        !isPaused ? vbr / 1000 : 0,
                        streamType,
                        fr,
                        fr - (frDrp / (VOVMXConfiguration.REPORT_INTERVAL / 1000)));
                frDrp = 0;
            }
        }

        /**
         * Only logs a non-OK status, so parsing continues after a failed agent call.
         */
        private void checkRet(Monitor.Status ret) {
            if (ret != Monitor.Status.OK) {
                voLog.e(TAG, "Monitor.Status is wrong " +  ret.toString());
            }
        }

        /**
         * Estimates position when the player reports a negative one. While running, counter is the
         * position at lastTimeMillis; while stopped, it is the position itself.
         */
        private class voVMXAnalyticsLiveStreamingTimer {
            /**
             * Counter value after construction and after each reset.
             */
            final long REFERENCE_VALUE = 1500000000000L;
            long counter = 0;
            long lastTimeMillis = 0;
            boolean running = false;

            voVMXAnalyticsLiveStreamingTimer() {
                counter = REFERENCE_VALUE;
            }

            /**
             * Only the first call after a stop sets the base time, so calling start on a running
             * timer does not lose elapsed time.
             */
            void start() {
                if (!running) {
                    running = true;
                    lastTimeMillis = System.currentTimeMillis();
                }
            }

            /**
             * Folds the time elapsed since the base into counter, so a paused timer returns a
             * fixed position.
             */
            void pause() {
                if (running) {
                    running = false;
                    counter += (System.currentTimeMillis() - lastTimeMillis);
                }
            }

            /**
             * Rebases to a known position taken now; the running flag is left unchanged.
             */
            void setPosition(long position) {
                counter = position;
                lastTimeMillis = System.currentTimeMillis();
            }

            /**
             * Shifts the position by delta without touching the base time.
             */
            void seek(long delta) {
                counter += delta;
            }

            /**
             * Stops the timer and restores the reference value; the next start sets a new base
             * time.
             */
            void reset() {
                running = false;
                counter = REFERENCE_VALUE;
            }

            /**
             * Subtracts the event's age to give the position at event time: counter 50000, a base
             * 1000 ms ago and an age of 200 give 50800.
             */
            long getPosition(long time) {
                return (running ? (counter + System.currentTimeMillis() - lastTimeMillis - time) : counter);
            }

            long getPosition() {
                return getPosition(0);
            }
        }

        /**
         * Returns the agent status of the stop request. The cause and flag are kept for the "stop"
         * item that follows.
         */
        private Monitor.Status stop(Monitor.EndCause endCause) {
            mEndCause = endCause;
            stopRequested = true;

            return MonitorAgent.getInstance().playbackStopRequestedWithStreamHandle(streamHandle);
        }

        /**
         * Called from disableVOVMXAdapter while mLock is held. Without a player it does nothing.
         * Otherwise it parses any packet still pending on the calling thread so its events are
         * reported, waits for every runner, frees an open handle and drops the player so later
         * runners return at once.
         */
        void destroy() {
            if (commonPlayer == null) {
                return;
            }

            if (m_heartbeatTimer != null) {
                m_heartbeatTimer.cancel();
                m_heartbeatTimer.purge();
                m_heartbeatTimer = null;
            }
            // A null or empty packet is skipped, since there is nothing to parse.
            String analytics_str = commonPlayer.getAnalyticsVoExportPacket();
            if ((analytics_str != null) && (analytics_str.length() > 0)) {
                try {
                    JSONArray analytics_array = new JSONArray(analytics_str);
                    parseAnalyticsExport(analytics_array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // disableVOVMXAdapter holds mLock here, and each runner takes it before parsing: the
            // lock is let go while the runners finish, or they and this wait would block for ever.
            mLock.unlock();
            for (Future<?> runner : runners) {
                try {
                    runner.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            mLock.lock();

            // A handle still set here means no "stop" item closed the session, so it is freed
            // directly.
            if(streamHandle != Integer.MIN_VALUE) {
                MonitorAgent.getInstance().freeStreamHandle(streamHandle);
                streamHandle = Integer.MIN_VALUE;
            }
            commonPlayer = null;
        }
    }

    /**
     * OK maps to no error and NO_COMMS to a status error; every other status maps to unknown.
     */
    private VOOSMPType.VO_OSMP_RETURN_CODE translateReturnCode(Monitor.Status ret) {
        switch(ret) {
            case OK:
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            case NO_COMMS:
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
            default:
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN;
        }
    }
}
