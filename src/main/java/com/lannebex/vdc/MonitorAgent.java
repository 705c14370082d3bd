/*
 * Keeps one process-wide monitoring agent that the host app first initializes, then logs in, and
 * then drives through stream handles. init stores the application context and hands it to the
 * login, registration, profile and heartbeat helpers. It also prepares the store file, chooses the
 * legacy flag, wraps the crash handler and starts the core services. Each playback and load call
 * resolves a handle to a Stream through getStream and forwards to it, returning ERROR when the
 * handle does not resolve. Handles come from getStreamHandle, while the special handle -1 reaches
 * a lazily created default stream; the two modes exclude each other until freeAllStreamHandles
 * resets both. Heartbeat and device-statistics calls are routed either to the streams or to the
 * shared Heartbeat helper.
 */
package com.lannebex.vdc;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lannebex.vdc.Monitor.AppStatus;
import com.lannebex.vdc.Monitor.AreaType;
import com.lannebex.vdc.Monitor.DeliveryType;
import com.lannebex.vdc.Monitor.EndCause;
import com.lannebex.vdc.Monitor.GenericAttributeKey;
import com.lannebex.vdc.Monitor.IdentifiedType;
import com.lannebex.vdc.Monitor.LoadErrorType;
import com.lannebex.vdc.Monitor.LoginAttribute;
import com.lannebex.vdc.Monitor.MediaType;
import com.lannebex.vdc.Monitor.PlaybackErrorType;
import com.lannebex.vdc.Monitor.StartCause;
import com.lannebex.vdc.Monitor.Status;
import com.lannebex.vdc.Monitor.StreamFunction;
import com.lannebex.vdc.Monitor.StreamType;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

/**
 *  MonitorAgent class controls all methods.
 */
public final class MonitorAgent {
    /**
     * Null until init runs; calls made before init pass this null value to MonitorLog and to any
     * Stream they create.
     */
    private Context context;
    /**
     * Set by init from MonitorUtils.getDeviceId. In legacy mode, login replaces it with the MD5
     * hash of a supplied DEVICE_ID or with the platform ID again, and getGeneratedUid returns it
     * in that mode.
     */
    private String deviceId;
    private Configuration configuration = new Configuration();
    /**
     * Absolute path of the app's files directory, set by init. It stays empty before that, and
     * getIUID builds its StoreFile from whatever value it holds at the time.
     */
    public static String storeFilePath="";
    final static private String TAG = MonitorAgent.class.getSimpleName();

    /**
     * Private, so the holder's INSTANCE returned by getInstance is the only agent this code
     * creates.
     */
    private MonitorAgent() {}

    /**
     * The JVM initializes this nested class, and so builds INSTANCE, only on the first getInstance
     * call. Class initialization runs once, so every caller receives the same object.
     */
    private static final class MonitorHolder {
        private static final MonitorAgent INSTANCE = new MonitorAgent();
    }

    /**
     * The instance still needs init before login or stream calls have a context to work with.
     */
    public static MonitorAgent getInstance() {
        return MonitorAgent.MonitorHolder.INSTANCE;
    }

    /**
     * Handle of current streams.
     */
    Set<Integer> usedHandleStreamIds = new TreeSet<>();
    /**
     * Maps each handle issued by getStreamHandle to its Stream. The used-ID set holds the same
     * numbers, so a freed number can be issued again.
     */
    HashMap<Integer, Stream> streams = new HashMap<>();
    /**
     * A handle-0 Stream built on demand when handle -1 is used while no handle-based stream
     * exists. While it is non-null, getStreamHandle refuses to issue new handles.
     */
    Stream defaultStream = null;

    /**
     * The default handler found at init. Later init calls keep it when it is non-null, so the
     * crash wrapper delegates to it rather than to a wrapper installed by an earlier init.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    private MonitorLogin loginManager = new MonitorLogin(this);
    private MonitorRegistration regManager = new MonitorRegistration(this);
    /**
     * Field initializers run before any init, so profile and heartbeat are built with a null
     * context; init later passes the real one to them through setContext.
     */
    private Profile profile = new Profile(context, configuration);
    private Heartbeat heartbeat = new Heartbeat(context, configuration);

    /**
     * App has active network data connection.
     */
    private boolean mIsNetworkAvailable = false;

    /**
     * Return MonitorLogin object.
     *
     * @return      MonitorLogin object.
     */
    public MonitorLogin getLoginManager() {
        return loginManager;
    }

    /**
     * Set Network Callback event.
     *
     * @param application  Current activity context
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setNetworkCallback(Context application) {
        // Registers a callback for a request built with no added settings. The callback keeps
        // mIsNetworkAvailable in step with onAvailable and onLost. It is only called on API 21 and
        // later.
        final ConnectivityManager connectivityManager = (ConnectivityManager)
                application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Network is available");
                // The flag starts false and changes only through these two callbacks.
                mIsNetworkAvailable = true;
            }

            @Override
            public void onLost(Network network) {
                Log.d(TAG, "Network is not available");
                mIsNetworkAvailable = false;
            }
        });
    }

    /**
     * Return information if App has active network data connection.
     *
     * @return  information if App has active network data connection.
     */
    public boolean isNetworkAvailable() {
        return mIsNetworkAvailable;
    }

    /**
     * AIMM init, Foreground listener, Application identification.
     *
     * @param application  The base context for the AIMM,
     */
    public void init(final Application application) {
        // A null application leaves the agent as it was: no context is stored, and no helper,
        // store file or service is set up.
        if (application == null) {
            Log.w(TAG, "Provided context is null, please init SDK again before use");
            return;
        }

        this.context = application;

        loginManager.setContext(application);
        regManager.setContext(application);
        profile.setContext(application);
        heartbeat.setContext(application);

        // Captured before the wrapper below is installed; reading it afterwards would return the
        // wrapper itself.
        if (uncaughtExceptionHandler == null) {
            uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        // Sets the static path that this method's StoreFile and every later getIUID call use.
        storeFilePath = context.getFilesDir().getAbsolutePath();

        // createStore runs before any read or write of the store file below.
        StoreFile storeFile = new StoreFile(storeFilePath);
        storeFile.createStore();

        StringBuilder privacyKey = new StringBuilder();
        StoreFile.StoreFileErrorCode storeFileErrorCode = storeFile.readPrivacyKey(privacyKey);
        // A failed privacy-key read turns legacy mode on and stores the Base64 of
        // AESCryptoUtils.getKey() under "key". A write failure is only logged, and legacy mode
        // stays on.
        if (StoreFile.StoreFileErrorCode.Success != storeFileErrorCode) {
            DynamicConfiguration.LEGACY_VRT_SERVER_FLAG = true;
            storeFileErrorCode = storeFile.writeField("key", Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP));
            if (StoreFile.StoreFileErrorCode.Success != storeFileErrorCode) {
                Log.e(TAG, "Error in storing spk in store file" + storeFileErrorCode);
            }
        } else {
            // When a key is present, legacy mode is on only if the key equals that same Base64
            // text; any other stored value turns it off. The flag later decides how login finds
            // the iuid and what getGeneratedUid returns.
            if (privacyKey.toString().equals(Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP))) {
                DynamicConfiguration.LEGACY_VRT_SERVER_FLAG = true;
            } else {
                DynamicConfiguration.LEGACY_VRT_SERVER_FLAG = false;
            }
        }
        StringBuilder consentValue = new StringBuilder();
        storeFile.readField("consentLevel", consentValue);
        Foreground.init(application);
        // Records the crash in Preferences and then passes the thread and throwable to the saved
        // handler, so the flag is written before that handler runs.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Preferences.getInstance(application).setFinishedWithCrash(true);
                uncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        });
        // Each init clears the sending-in-progress preference; logout clears it as well.
        Preferences.getInstance(application).setSendingInProgress(false);

        DatabaseManager.init(application);
        MonitorCore.init(application);
        // Read after DatabaseManager and MonitorCore are set up. This is the value getGeneratedUid
        // returns in legacy mode until a login replaces it.
        this.deviceId = MonitorUtils.getDeviceId(application);

        MonitorLog.methodCall(application, configuration, MonitorLog.getMethodName());


            // On API levels below 21 no callback is registered, so isNetworkAvailable keeps
            // returning false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setNetworkCallback(application);
            }

    }

    /**
     * Logs in to the monitoring service with the provided attributes.
     *
     * @param loginData  Input with login attribute key value pairs
     *
     * @return          MonitorAgentStatus status.
     */
    public Status login(Map<LoginAttribute, Object> loginData) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), MonitorLog.getLoginProperties(loginData));
        // Runs before loginData is checked, so even a null map clears each stream's sent-metadata
        // record and resets the configuration's identifiers.
        cleanAllStreamsSentMetadataMap();
        configuration.resetIdentifiers();
        String subscriberId = null, playerType = null, playerVersion = null, appVersion = null, userId = null, appId = null;
        String userType = null, gdpr = null, iuid = null;
        long tunnelOperatorId = 0;
        boolean encodeUserId = false, encodeSubscriberId = false;

        // With a null map, none of the parsing runs. loginManager.login then receives null for
        // every string, 0 for the operator code and false for both encode flags, and OK is
        // returned.
        if (loginData != null) {
            if (loginData.containsKey(LoginAttribute.ENCODE_USER_ID)) {
                encodeUserId = Boolean.parseBoolean(String.valueOf(loginData.get(LoginAttribute.ENCODE_USER_ID)));
            }
            // Set even when the key is absent, so a login without ENCODE_USER_ID turns encoding
            // off. Boolean.parseBoolean yields true only for text equal to "true" ignoring case,
            // so Boolean.TRUE or "TRUE" enable it and anything else disables it.
            configuration.setEncodeUserId(encodeUserId);

            if (loginData.containsKey(LoginAttribute.ENCODE_SUBSCRIBER_ID)) {
                encodeSubscriberId = Boolean.parseBoolean(String.valueOf(loginData.get(LoginAttribute.ENCODE_SUBSCRIBER_ID)));
            }
            configuration.setEncodeSubscriberId(encodeSubscriberId);

            // When SUBSCRIBER_ID is present but mapped to null, the configuration receives null.
            // When the key is absent, the configuration is not touched here.
            if (loginData.containsKey(LoginAttribute.SUBSCRIBER_ID)) {
                Object subscriberIdStr = loginData.get(LoginAttribute.SUBSCRIBER_ID);
                if (subscriberIdStr != null) {
                    subscriberId = String.valueOf(subscriberIdStr);
                }
                configuration.setSubscriberId(subscriberId);
            }

            if (loginData.containsKey(LoginAttribute.PLAYER_TYPE)) {
                Object playerTypeStr = loginData.get(LoginAttribute.PLAYER_TYPE);
                if (playerTypeStr != null) {
                    playerType = String.valueOf(playerTypeStr);
                }
            }

            if (loginData.containsKey(LoginAttribute.PLAYER_VERSION)) {
                Object playerVersionStr = loginData.get(LoginAttribute.PLAYER_VERSION);
                if (playerVersionStr != null) {
                    playerVersion = String.valueOf(playerVersionStr);
                }
            }

            if (loginData.containsKey(LoginAttribute.APP_VERSION)) {
                Object appVersionStr = loginData.get(LoginAttribute.APP_VERSION);
                if (appVersionStr != null) {
                    appVersion = String.valueOf(appVersionStr);
                }
                configuration.setAppVersion(appVersion);
            }

            // A value that does not parse as a long is logged, and the operator code stays 0. For
            // example, "12a" gives 0, while 42 or "42" gives 42.
            if (loginData.containsKey(LoginAttribute.GD_OPERATOR_CODE)) {
                try {
                    tunnelOperatorId = Long.parseLong(String.valueOf(loginData.get(LoginAttribute.GD_OPERATOR_CODE)));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Provided GD_OPERATOR_CODE has wrong format", e);
                }
            }



            // The URL is checked only when one is given; without it the stored monitor server
            // stays. On failure the method returns ERROR before loginManager.login runs, but the
            // configuration changes made above stay applied.
            String tempMirimonUrl = String.valueOf(loginData.get(LoginAttribute.MIRIMON_URL));
            if (loginData.get(LoginAttribute.MIRIMON_URL) != null && !NetworkUtils.isValidUrl(tempMirimonUrl)) {
                Log.e(TAG, "Invalid server url");
                return Status.ERROR;
            }

            // A non-null, non-empty URL replaces monitor_server, empties monitor_server_ip and
            // then passes the URL to convertToIp. Emptying the IP first means the previous
            // server's IP does not survive unless convertToIp writes a new one.
            if (loginData.containsKey(LoginAttribute.MIRIMON_URL)) {
                if (loginData.get(LoginAttribute.MIRIMON_URL) != null &&
                        !TextUtils.isEmpty(String.valueOf(loginData.get(LoginAttribute.MIRIMON_URL)))) {
                    String mirimonUrl = String.valueOf(loginData.get(LoginAttribute.MIRIMON_URL));
                    configuration.set("monitor_server", mirimonUrl);
                    configuration.set("monitor_server_ip", "");
                    configuration.convertToIp("monitor_server", "monitor_server_ip", mirimonUrl);
                }
            }

            // An MDS_SERVER entry that is null or empty leaves the stored mds_server unchanged.
            if (loginData.containsKey(LoginAttribute.MDS_SERVER)) {
                if (loginData.get(LoginAttribute.MDS_SERVER) != null &&
                        !TextUtils.isEmpty(String.valueOf(loginData.get(LoginAttribute.MDS_SERVER)))) {
                    String mdsServer = String.valueOf(loginData.get(LoginAttribute.MDS_SERVER));
                    configuration.set("mds_server", mdsServer);
                }
            }

            // USER_ID and APP_ID follow the SUBSCRIBER_ID pattern: a present key always reaches
            // the configuration setter, even when its value is null, while an absent key leaves
            // the setting untouched.
            if (loginData.containsKey(LoginAttribute.USER_ID)) {
                Object userIdStr = loginData.get(LoginAttribute.USER_ID);
                if (userIdStr != null) {
                    userId = String.valueOf(userIdStr);
                }
                configuration.setUserId(userId);
            }

            if (loginData.containsKey(LoginAttribute.APP_ID)) {
                Object appIdStr = loginData.get(LoginAttribute.APP_ID);
                if (appIdStr != null) {
                    appId = String.valueOf(appIdStr);
                }
                configuration.setAppId(appId);
            }

            // USER_TYPE and GDPR_CONSENT have no null check, so a key mapped to null becomes the
            // text "null" through String.valueOf.
            if (loginData.containsKey(LoginAttribute.USER_TYPE)) {
                userType = String.valueOf(loginData.get(LoginAttribute.USER_TYPE));
            }

            if (loginData.containsKey(LoginAttribute.GDPR_CONSENT)) {
                gdpr = String.valueOf(loginData.get(LoginAttribute.GDPR_CONSENT));
            }

            // Legacy mode sets both iuid and this.deviceId from a device ID. Otherwise the iuid
            // comes from the store file, and deviceId is left as it was.
            if(DynamicConfiguration.LEGACY_VRT_SERVER_FLAG)
            {
                // A supplied DEVICE_ID is replaced by its MD5 hash from AESCryptoUtils. An
                // exception while hashing aborts login with ERROR before loginManager.login runs.
                if ((loginData.containsKey(LoginAttribute.DEVICE_ID)) && !String.valueOf(loginData.get(LoginAttribute.DEVICE_ID)).isEmpty()) {
                    try {
                        iuid = AESCryptoUtils.md5Hash(String.valueOf(loginData.get(LoginAttribute.DEVICE_ID)));
                        this.deviceId = iuid;
                        Log.d(TAG, " App provided device ID : now hashed");
                    } catch (Exception e) {
                        Log.d(TAG, "Failed to generate Hashed device Id error = " + e.getMessage());
                        return Status.ERROR;
                    }

                } else {
                    // Without a supplied DEVICE_ID, the platform ID is used unchanged, and an
                    // empty platform ID aborts login with ERROR.
                    if(String.valueOf(MonitorUtils.getDeviceId(context)).isEmpty()) {
                        Log.e(TAG, " No device ID or IUID provided");
                        return Status.ERROR;
                    }

                    iuid = String.valueOf(MonitorUtils.getDeviceId(context));
                    this.deviceId = iuid;
                    Log.d(TAG, " Using platform device ID : now hashed");
                }
            }
            else
            {
                // getIUID returns an empty string when the store file has no readable iuid, and
                // that empty string aborts login here.
                iuid = getIUID();

                if(iuid.isEmpty()) {
                    Log.e(TAG, " No IUID provided");
                    return Status.ERROR;
                }
                Log.d(TAG + " IUID : ", iuid);
            }
        }

        Log.d(TAG, "event login(" + loginData + ")");
        MonitorLog.info(context, configuration, "Attempting login...");

        // Reached only when every check above passed. Each early ERROR return skips this call but
        // keeps any configuration changes already made.
        loginManager.login(configuration, subscriberId, playerType, playerVersion, appVersion, userId, encodeUserId,
                encodeSubscriberId, appId, userType, gdpr, iuid, tunnelOperatorId);

        return Status.OK;
    }

    /**
     * Method requesting logoff the service.
     *
     * @return          MonitorAgentStatus status.
     */
    public Status logout() {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        // Stops the monitoring and location services, clears the sending flag and asks
        // NetworkManager to send collected data. All of this happens before loginManager.logout
        // runs and before the stream handles are freed.
        MonitorCore.stopMonitoringService(context);
        MonitorCore.stopLocationService(context);

        Preferences.getInstance(context).setSendingInProgress(false);
        NetworkManager.sendCollectedData(context);
        loginManager.logout(configuration);
        // Also drops the default stream, so after logout getStreamHandle issues handles again and
        // handle -1 builds a fresh default stream on its next use.
        freeAllStreamHandles(); //free all opened stream handles

        return Status.OK;
    }

    /**
     * Create stream for function and return handle of stream.
     *
     * @param streamFunction  Function of stream to create
     * @return                handle of new created stream, or -1 if a default stream exists
     */
    public int getStreamHandle(final StreamFunction streamFunction) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamFunction:" + streamFunction);
        int handle;
        // Handle-based streams and the default stream exclude each other. While a default stream
        // exists, no handle is allocated and -1 is returned, which getStream treats as the default
        // handle.
        if (hasDefaultStream()) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "streamFunction:" + streamFunction);
            handle = -1;
        } else {
            // The first free ID is searched from 0 for DOWNLOAD_AND_PLAYBACK and from 1 for
            // DOWNLOAD_ONLY. For example, DOWNLOAD_ONLY, then DOWNLOAD_AND_PLAYBACK, then
            // DOWNLOAD_ONLY yield 1, 0 and 2.
            handle = getStreamHandleId(streamFunction);
            // The ID was just marked used, so a new Stream is created unless the map already holds
            // one under that number.
            if (!streams.containsKey(handle)) {
                streams.put(handle, new Stream(context, handle, streamFunction, configuration, profile));
            }

            // Only an allocated handle goes to MonitorLog; the Log.d line below also reports -1.
            MonitorLog.info(context, configuration, "STEAM_HANDLE = " + handle);
        }
        Log.d(TAG, "STEAM_HANDLE = " + handle);

        return handle;
    }

    /**
     * Free created stream.
     *
     * @param streamHandle  Handle of stream to stop
     */
    public void freeStreamHandle(final int streamHandle) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle);
        // setAgentDefaultValues runs on the Stream before it leaves the map. Handle -1 is in
        // neither the map nor the used-ID set, so freeing it leaves the default stream untouched.
        if (streams.containsKey(streamHandle)) {
            streams.get(streamHandle).setAgentDefaultValues();
            streams.remove(streamHandle);
        }
        // Released outside the containsKey check, so an ID is freed for reuse even when no Stream
        // is stored under it.
        removeStreamHandleId(streamHandle);
    }

    /**
     * Free all active streams.
     */
    public void freeAllStreamHandles() {
        // iterate over a copy, freeStreamHandle removes entries from streams
        for (Entry<Integer, Stream> stream : new HashMap<>(streams).entrySet()) {
            freeStreamHandle(stream.getKey());
        }
        // The loop has already emptied the map. Replacing it and clearing defaultStream returns
        // the agent to the state where either kind of stream can be created.
        streams = new HashMap<>();
        defaultStream = null;
    }

    /**
     * Clean all sent metadata updated map
     */
    public void cleanAllStreamsSentMetadataMap() {
        // Clears the record of each handle-based stream and then that of the default stream, if
        // one exists; login calls this before reading its attributes.
        for (Entry<Integer, Stream> stream : streams.entrySet()) {
            Stream currentStream = stream.getValue();
            if (currentStream != null) {
                currentStream.metadata.cleanSentMetadataMap();
            }
        }

        if (defaultStream != null) {
            defaultStream.metadata.cleanSentMetadataMap();
        }
    }

    /**
     *  Method return stream from a list of streams by handle.
     *
     *  @param streamHandle  Handle of stream
     */
    private Stream getStream(int streamHandle) {
        // A handle other than -1 resolves only when no default stream exists and the map holds
        // that handle. Handle -1 resolves only while the map is empty, and it creates the default
        // stream on first use. For example, once handle 1 has been issued, getStream(-1) returns
        // null even though no default stream exists.
        if (!isDefaultStreamHandle(streamHandle)) {
            if (!hasDefaultStream() && streams.containsKey(streamHandle)) {
                return streams.get(streamHandle);
            }
            return null;
        }
        if (streams.isEmpty()) {
            if (!hasDefaultStream()) {
                createDefaultStream();
            }
            return defaultStream;
        }
        return null;
    }

    /**
     *  Method creates new default stream DOWNLOAD_AND_PLAYBACK
     */
    private void createDefaultStream() {
        // Uses the same number 0 that getStreamHandle gives the first DOWNLOAD_AND_PLAYBACK
        // stream. This Stream, however, lives only in defaultStream and not in the map or the
        // used-ID set.
        int streamHandle = 0;
        defaultStream = new Stream(context, streamHandle,
                StreamFunction.DOWNLOAD_AND_PLAYBACK, configuration, profile);
    }

    private boolean hasDefaultStream() {
        return null != defaultStream;
    }

    private boolean hasPrimaryStream() {
        // Key 0 is the first DOWNLOAD_AND_PLAYBACK handle, and heartbeatUpdate sends the main
        // heartbeat through it.
        final int primaryStreamKey = 0;
        return (streams.containsKey(primaryStreamKey) && null != streams.get(primaryStreamKey));
    }

    private boolean hasStreams() {
        return !streams.isEmpty();
    }

    private Set<Integer> getAvailableStreamIds() {
        return streams.keySet();
    }

    /**
     * Generate Handle ID.
     *
     * @param streamFunction  Function of stream to create (see {@link StreamFunction})
     * @return                integer with handle ID
     */
    private synchronized int getStreamHandleId(StreamFunction streamFunction) {
        // This method and removeStreamHandleId both lock the agent, so an allocation and a release
        // of IDs never interleave.
        int handleId = 0;
        switch (streamFunction) {
            case DOWNLOAD_ONLY:
                handleId = 1;
                break;
            case DOWNLOAD_AND_PLAYBACK:
            default:
                handleId = 0;
                break;
        }

        // Steps past every used ID from the base on and returns the first free one. With used
        // {0, 1, 3}, DOWNLOAD_AND_PLAYBACK starts at 0, steps past 0 and 1, and returns 2. With
        // used {0, 1}, DOWNLOAD_ONLY starts at 1 and returns 2. With no IDs in use, the base value
        // is returned.
        while (usedHandleStreamIds.contains(handleId)) {
            handleId++;
        }
        // The ID is marked used before it is returned, so a second call made before the first
        // handle is freed gets a different number.
        usedHandleStreamIds.add(handleId);
        return handleId;
    }

    /**
     * Remove used ID.
     *
     * @param streamHandleId  ID of stream to remove from usedIds list
     */
    private synchronized void removeStreamHandleId(Integer streamHandleId) {
        // Removing an ID that is not in the set, such as -1, changes nothing.
        usedHandleStreamIds.remove(streamHandleId);
    }

    /** =======================================================================
     *  ========================== APPLICATION STATUS =========================
     *  ======================================================================= */

    public Status applicationStatus(AreaType areaType, AppStatus appStatus, int reportReason) {
        // Passes 0 as the offset.
        return applicationStatus(areaType, appStatus, reportReason, 0);
    }

    public Status applicationStatus(AreaType areaType, AppStatus appStatus, int reportReason, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "areaType:" + areaType, "appStatus:" + appStatus, "reportCode:" + reportReason);
        // Invalid input is logged through methodErrorCall, and no event is queued.
        if (!InputValidator.applicationStatus(areaType, appStatus, reportReason)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "areaType:" + areaType,
                    "appStatus:" + appStatus, "reportCode:" + reportReason);
            return Status.ERROR;
        }
        // Queues an event with the fixed number 24 and the current wall-clock time. Its values are
        // the area type value, the app status value and the report reason, followed by the
        // register array from getRegisters and the caller's offset.
        EventQueue.getInstance().add(EventsFactory.create(context, configuration, 24,
                System.currentTimeMillis(), new long[]{areaType.getValue(), appStatus.getValue(), reportReason}, getRegisters(), offset));
        return Status.OK;
    }

    public Status playbackProgressWithStreamHandle(final int streamHandle, final long playbackPosition, final long bufferLevel,
                                            final boolean dropping, final long indicatedAvgAudioBitRate, final long observedAvgAudioBitRate,
                                            final long indicatedAvgVideoBitRate, final long observedAvgVideoBitRate,
                                            final StreamType streamType, final long indicatedFrameRate, final long observedFrameRate) {
        // The stream methods below share this pattern: read the wall-clock time, log the call,
        // resolve the handle through getStream and return the Stream's result, or ERROR when the
        // handle does not resolve. Here the Stream receives a fixed 0 as its last argument.
        long timeMs = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackPosition, "expectedPlayTime:" + bufferLevel,
                "indicatedAudioRate:" + indicatedAvgAudioBitRate, "observedAudioRate:" +observedAvgAudioBitRate,
                "indicatedVideoRate:" + indicatedAvgVideoBitRate, "observedVideoRate:" + observedAvgVideoBitRate,
                "streamType:" + streamType, "nominal:" + indicatedFrameRate, "observed:" + observedFrameRate);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackProgress(timeMs, playbackPosition, bufferLevel, indicatedAvgAudioBitRate,
                    observedAvgAudioBitRate, indicatedAvgVideoBitRate, observedAvgVideoBitRate, streamType,
                    indicatedFrameRate, observedFrameRate, 0);
        }
        return Status.ERROR;
    }

    public Status dataLoadStartingWithStreamHandle(IdentifiedType identifiedType, String content, int streamHandle,
                                            MediaType mediaType, String recordingId, Map<GenericAttributeKey, String> genericMediaMetrics,
                                            long loadStartStreamTimeMs) {
        // A null type or null content is rejected before logging, so such a call leaves no
        // method-call entry.
        if (identifiedType == null || content == null) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "identifiedType:" + identifiedType, "identifier:" + content,
                "streamHandle:" + streamHandle, "mediaType:" + mediaType, "recordingId:" + recordingId,
                "genericAttributes:" + "[" + TextUtils.join(", ",MonitorLog.getProperties(genericMediaMetrics)) + "]",
                "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.dataLoadStarting(identifiedType, content, mediaType,
                    recordingId, genericMediaMetrics, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status dataLoadCompleteWithStreamHandle(final int streamHandle,
                                            final long loadStartStreamTimeMs) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.dataLoadComplete(loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status dataLoadServerWithStreamHandle(final int streamHandle,
                                            final String currentGatewayUrl, final String redirectedStreamingServer,
                                            final long loadStartStreamTimeMs) {

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "gateway:" + currentGatewayUrl,
                "streaming:" + redirectedStreamingServer, "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.dataLoadServer(currentGatewayUrl, redirectedStreamingServer, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status dataLoadErrorWithStreamHandle(int streamHandle, LoadErrorType type, long errorCode,
                                         long loadStartStreamTimeMs) {
        // A null error type is rejected before the call is logged.
        if (null == type) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "type:" + type, "reason:" + errorCode,
                "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.dataLoadError(type, errorCode, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status contentReadyToPlayWithStreamHandle(final int streamHandle, final long playWindowCompleteTime,
                                              final long loadStartStreamTimeMs) {
        // A negative play-window time returns ERROR without logging; 0 is accepted.
        if (playWindowCompleteTime < 0) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "expiryTimeSecs:" + playWindowCompleteTime,
                "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.contentReadyToPlay(playWindowCompleteTime, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status playbackRequestWithStreamHandle(IdentifiedType identifiedType, String content, final int streamHandle,
                                           DeliveryType deliveryType, MediaType mediaType, StreamType streamType,
                                           StartCause playbackReason, String recordingId, String transportType,
                                           Map<GenericAttributeKey, String> genericMediaMetrics,
                                           Map<String, String> metadata, long loadStartStreamTimeMs) {

        if (identifiedType == null || content == null) {
            return Status.ERROR;
        }
        long timeMs = System.currentTimeMillis();

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "identifiedType:" + identifiedType, "identifier:" + content, "streamHandle:" + streamHandle,
                "method:" + deliveryType, "mediaType:" + mediaType, "streamType:" + streamType, "startCause:" + playbackReason,
                "recordingId:" + recordingId, "consumptionMethod:" + transportType,
                "genericAttributes:" + "[" + TextUtils.join(", ",MonitorLog.getProperties(genericMediaMetrics)) + "]",
                "metadata:" + "[" + TextUtils.join(", ",MonitorLog.getProperties(metadata)) + "]",
                "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackRequest(timeMs, identifiedType, content, deliveryType, mediaType, streamType,
                    playbackReason, recordingId, transportType, genericMediaMetrics, metadata,
                    loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status playbackConsumptionMethodChangeWithStreamHandle(final int streamHandle, final long playbackTime,
                                                           final String transportType) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime, "consumptionMethod:" + transportType);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackConsumptionMethodChange(playbackTime, transportType, 0);
        }
        return Status.ERROR;
    }

    public Status playbackStartedAudioWithStreamHandle(final int streamHandle, final long playbackTime,
                                                final String audioLanguage, final long loadStartStreamTimeMs) {
        long timeMs = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime,
                "audioLanguage:" + audioLanguage, "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackStartedAudio(timeMs, playbackTime, audioLanguage, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status playbackStartedVideoWithStreamHandle(final int streamHandle,
                                                final long playbackTime, final int width, final int height, final long loadStartStreamTimeMs) {
        long timeMs = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime,
                "playbackWidth:" + width, "playbackHeight:" + height, "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackStartedVideo(timeMs, playbackTime, width, height, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status playbackMetadataChangeWithStreamHandle(final int streamHandle,
                                                  final long playbackTime, final Map<String, String> metadata) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "timeMs:" + playbackTime,
                "metadata:" + "[" + TextUtils.join(", ",MonitorLog.getProperties(metadata)) + "]");
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackMetadataChange(playbackTime, metadata);
        }
        return Status.ERROR;
    }

    /**
     * This overload passes 0 to playbackStopRequested, while the next overload passes the caller's
     * offset.
     */
    public Status playbackStopRequestedWithStreamHandle(final int streamHandle) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackStopRequested(0);
        }
        return Status.ERROR;
    }

    public Status playbackStopRequestedWithStreamHandle(
            final int streamHandle, final long loadStartStreamTimeMs) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackStopRequested(loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status playbackStoppedWithStreamHandle(final int streamHandle,
                                           final long playbackTime, final EndCause endCause, final long loadStartStreamTimeMs) {
        long timeMs = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime, "endCause:" + endCause,
                "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackStopped(timeMs, playbackTime, endCause, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status playbackErrorReportWithStreamHandle(final int streamHandle, final int reason, final StreamType streamType,
                                               final PlaybackErrorType playbackErrorType, final int count) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "reason:" + reason, "streamType:" + streamType,
                "playbackErrorType:" + playbackErrorType, "count:" + count);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackErrorReport(reason, streamType, playbackErrorType, count, 0);
        }
        return Status.ERROR;
    }

    public Status playbackPausedWithStreamHandle(final int streamHandle, final long playbackTime, final long loadStartStreamTimeMs) {
        // Negative playback positions are rejected before logging. The same check guards the
        // resume, seek, resolution and language calls.
        if (playbackTime < 0) {
            return Status.ERROR;
        }
        long timeMs = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime,
                "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackPaused(timeMs, playbackTime, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status playbackResumedWithStreamHandle(final int streamHandle, final long playbackTime, final long loadStartStreamTimeMs) {
        if (playbackTime < 0) {
            return Status.ERROR;
        }
        long timeMs = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime,
                "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackResumed(timeMs, playbackTime, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status playbackResumedAudioWithStreamHandle(final int streamHandle,
                                                final long playbackTime, final long loadStartStreamTimeMs) {
        if (playbackTime < 0) {
            return Status.ERROR;
        }
        long timeMs = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackResumedAudio(timeMs, playbackTime, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status playbackResumedVideoWithStreamHandle(final int streamHandle, final long playbackTime,
                                                final long loadStartStreamTimeMs) {
        if (playbackTime < 0) {
            return Status.ERROR;
        }
        long timeMs = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackResumedVideo(timeMs, playbackTime, loadStartStreamTimeMs);
        }
        return Status.ERROR;

    }

    public Status playbackSeekWithStreamHandle(final int streamHandle, final long playbackTime,
                                        final long loadStartStreamTimeMs) {
        if (playbackTime < 0) {
            return Status.ERROR;
        }
        long timeMs = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime,
                "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackSeek(timeMs, playbackTime, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status playbackResolutionChangeWithStreamHandle(final int streamHandle, final long playbackTime, final int width,
                                                    final int height, final Long loadStartStreamTimeMs) {
        if (playbackTime < 0) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime,
                "playbackWidth:" + width, "playbackHeight:" + height, "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackResolutionChange(playbackTime, width, height, loadStartStreamTimeMs);
        }
        return Status.ERROR;

    }

    public Status playbackLanguageChangeWithStreamHandle(final int streamHandle, final long playbackTime,
                                                  final String audioLanguage, long loadStartStreamTimeMs) {
        // A null audio language is rejected here, in the same check as a negative position.
        if (playbackTime < 0 || audioLanguage == null) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "timeMs:" + playbackTime,
                "audioLanguage:" + audioLanguage, "offset:" + loadStartStreamTimeMs);
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.playbackLanguageChange(playbackTime, audioLanguage, loadStartStreamTimeMs);
        }
        return Status.ERROR;
    }

    public Status genericAttributesChangeWithStreamHandle(final int streamHandle,
                                                   final Map<GenericAttributeKey, String> genericMediaMetrics) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "streamHandle:" + streamHandle, "genericAttributes:" + "[" + TextUtils.join(", ",MonitorLog.getProperties(genericMediaMetrics)) + "]");
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.genericAttributesChange(genericMediaMetrics);
        }
        return Status.ERROR;
    }

    /**
     * Encodes string using the default stream.
     *
     * @param clientString  string to encode
     * @return              encoded String or null
     */
    public String encode(final String clientString) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "input:" + clientString);
        // Handle -1 selects the default stream. encode therefore returns null whenever a
        // handle-based stream is open; otherwise it builds the default stream on first use.
        Stream stream = getStream(-1);
        if (null != stream) {
            return stream.encode(clientString);
        }
        return null;
    }

    /**
     * Returns generated unique ID.
     *
     * @return String with UID.
     */
    public String getGeneratedUid() {
        // In legacy mode this returns deviceId as init or login last set it. Otherwise it returns
        // the iuid read fresh from the store file, or an empty string if that read fails.
        if (DynamicConfiguration.LEGACY_VRT_SERVER_FLAG) {
            return this.deviceId;
        }
        return getIUID();
    }

    String getIUID() {
        // Opens a new StoreFile on the static path for each call; nothing is cached.
        StoreFile storeFile = new StoreFile(storeFilePath);
        StringBuilder iuid = new StringBuilder("");
        StoreFile.StoreFileErrorCode storeFileErrorCode = storeFile.readField("iuid", iuid);

        // Replacing the builder makes a failed read return an empty string, whatever readField
        // left in the old builder.
        if (StoreFile.StoreFileErrorCode.Success != storeFileErrorCode) {
            iuid = new StringBuilder("");
            Log.d(TAG,"Reading IUID from storefile failed");
        }

        return iuid.toString();
    }

    /** =======================================================================
     *  ========================== MEDIA METRICS ==========================
     * ======================================================================= */


    /**
     *
     * @param streamHandle Handle of stream
     * @return  Map with properties and their update status
     */
    Map<Long, Boolean> getSentMetadataMap(final int streamHandle) {
        // Returns null when the handle does not resolve under getStream's rules.
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.getSentMetadataMap();
        }
        return null;
    }

    /** =======================================================================
     *  ========================== HEARTBEAT ==========================
     *  ======================================================================= */

    /**
     * Method for heartbeat update.
     *
     * @param context Current context
     */
    void heartbeatUpdate (final Context context) {
        // Picks one target for the main heartbeat: the default stream, then the handle-0 stream,
        // then the shared Heartbeat helper with true. Passing -1 or 0 works because getStream
        // resolves those handles under exactly these conditions.
        if (hasDefaultStream()) {
            callStreamHeartbeat(-1);
        } else if (hasPrimaryStream()) {
            callStreamHeartbeat(0);
        } else {
            heartbeat.heartbeatUpdate(context, true);
        }

        // Each other open handle then gets its own heartbeat, and 0 is skipped because it was
        // covered above. For example, handles {0, 2} give stream 0 and then stream 2, while
        // handles {1} give the Heartbeat helper and then stream 1. With a default stream, the map
        // is empty because getStreamHandle refuses handles while it exists.
        if (hasStreams()) {
            for (Integer streamHandle : getAvailableStreamIds()) {
                if (0 != streamHandle) {
                    callStreamHeartbeat(streamHandle);
                }
            }
        }
    }

    private boolean callStreamHeartbeat(int streamHandle) {
        // Returns the Stream's heartbeat result, or false when the handle does not resolve;
        // heartbeatUpdate ignores this value.
        Stream stream = getStream(streamHandle);
        if (null != stream) {
            return stream.heartbeatUpdate();
        }
        return false;
    }

    /**
     * Adds a device status event.
     *
     * @param context     Current context
     * @param underLoad   Device CPU stats
     */
    void addDeviceStatusEvent(final Context context, final boolean underLoad) {
        // Device status, location, CPU, memory and network updates all go straight to the shared
        // Heartbeat helper, not to any stream.
        heartbeat.addDeviceStatusEvent(context, underLoad);
    }

    /**
     * Location update method.
     *
     * @param context     Current context
     */
    void locationUpdate(final Context context) {
        heartbeat.locationUpdate(context);

    }

    /**
     * CPU registration method.
     *
     * @param context Current context
     */
    void cpuLoadUpdate(final Context context) {
        heartbeat.cpuLoadUpdate(context);
    }

    /**
     * RAM memory registration method.
     *
     * @param context Current context
     */
    void memoryUsageUpdate(final Context context) {
        heartbeat.memoryUsageUpdate(context);
    }

    /**
     * Network statistics update method.
     *
     * @param context Current context
     */
    void networkStatsUpdate(final Context context) {
        heartbeat.networkStatsUpdate(context);
    }

    /**
     * Set service scheduler.
     *
     * @param context Current context
     */
    public void startMonitoringServices(Context context) {
        // The location service starts only when monitoring is active as well. With monitoring
        // inactive, both services are stopped.
        if (configuration.is("monitor_server_active")) {
            MonitorCore.startMonitoringService(context, configuration);
            if (configuration.is("location_active")) {
                MonitorCore.startLocationService(context, configuration);
            }
        } else {
            MonitorCore.stopMonitoringService(context);
            MonitorCore.stopLocationService(context);
        }
        // Runs in both branches, so the software-version event is queued and the request queue
        // resumed even when monitoring is off.
        sendSoftwareVersion(context);
        RequestQueue.getInstance().proceed(context);
    }

    private void sendSoftwareVersion(Context context) {
        // The OS version text is split on dots, and each of the first three parts that parses as a
        // long becomes major, minor and bug-fix. Any missing or non-numeric part stays 0; for
        // example, "12" gives 12, 0, 0 and "8.1.0" gives 8, 1, 0.
        String[] osVersion = MonitorUtils.getOsVersion().split("\\.");
        long major = 0, minor = 0, bugFix = 0;
        if (osVersion.length > 0) {
            try {
                major = Long.parseLong(osVersion[0]);
            } catch (NumberFormatException e) {
                major = 0;
            }
        }
        if (osVersion.length > 1) {
            try {
                minor = Long.parseLong(osVersion[1]);
            } catch (NumberFormatException e) {
                minor = 0;
            }
        }
        if (osVersion.length > 2) {
            try {
                bugFix = Long.parseLong(osVersion[2]);
            } catch (NumberFormatException e) {}
        }
        // versionToLong receives the whole version string rather than the parsed parts, and its
        // result is sent as the fourth value.
        long versionNumber = MonitorUtils.versionToLong(MonitorUtils.getOsVersion());
        // Queued with the fixed number 377 and the same register array that application-status
        // events use.
        EventQueue.getInstance().add(
                EventsFactory.create(context, configuration, 377, System.currentTimeMillis(),
                        new long[]{major, minor, bugFix, versionNumber}, getRegisters()));
    }

    /** Method for Getting configuration */

    Configuration getCurrentConfig() {
        // Returns the same Configuration object that was passed to each Stream, Profile and
        // Heartbeat here, so changes through it reach all of them.
        return configuration;
    }

    private long[] getRegisters() {
        // Builds a fresh four-element array on each call, with -1 in slots 0, 1 and 3 and
        // MediaType.IDLE's value in slot 2.
        return new long[]{-1,-1,MediaType.IDLE.getValue(),-1};
    }

    public String GetDeviceIdHashedValue()
    {
        String hashValue= "";
        try {
            // Applies SHA-256 to the platform device ID, whereas login uses MD5 on a supplied
            // DEVICE_ID. Any exception is logged, and the empty string is returned instead.
            hashValue = AESCryptoUtils.sha256Hash(String.valueOf(MonitorUtils.getDeviceId(context)));
        } catch(Exception e){
            Log.d(TAG, "Failed to generate Hashed device Id error = "+e.getMessage());

        }
        return hashValue;
    }
    private boolean isDefaultStreamHandle(int streamHandle) {
        // getStreamHandleId starts its IDs at 0 and only counts upward, so -1 cannot collide with
        // an allocated handle.
        return streamHandle == -1;
    }
}
