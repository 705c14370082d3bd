/*
 * Connects the IMA DAI stream SDK to a native ads manager. Public entry points post messages, and
 * handleMessageOnMainThread runs them on the main thread: initInt builds the display container,
 * ads loader and stream request, and unInitInt tears them down. SDK callbacks (onAdsManagerLoaded,
 * onAdEvent, onAdError) and the VideoStreamPlayer created here turn SDK activity into JSON
 * strings. Those strings go to native methods together with getNativeContext(). For live streams
 * the code builds ad break and ad start/end events here, while for VOD streams it only reports
 * per-ad details. The stream manager, cue point list, player callbacks and break-start flag are
 * set up by initInt and onAdsManagerLoaded and cleared by unInitInt.
 */
package com.telvinex.OSMPAdMgr;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.telvinex.OSMPUtils.voLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VOOSMPIMADAITrackingAdaptor extends VOOSMPTrackingAdaptorBase implements
        AdEvent.AdEventListener, AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener {
    private final static String TAG = "@@@VOOSMPIMADAITrackingAdaptor";

    /**
     * Set true only as the last step of a completed initInt and false again in unInitInt; while
     * false the stream player reports no progress and a volume of 0.
     */
    private boolean mIsInitialized = false;
    private Context mContext = null;
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private StreamManager mStreamManager;
    private StreamDisplayContainer mDisplayContainer;
    private boolean mIsLive = false;
    private String mApiKey = null;
    private String mAssetKey = null;
    private String mContentSourceId = null;
    private String mVideoId = null;
    private ViewGroup mAdUiContainer = null;
    /**
     * Filled and emptied by the SDK through the stream player's addCallback and removeCallback;
     * null before initInt and after unInitInt, in which case ID3 text is dropped.
     */
    private List<VideoStreamPlayer.VideoStreamPlayerCallback> mPlayerCallbacks;
    /**
     * First non-null cue point list of a session, taken from CUEPOINTS_CHANGED or fetched lazily
     * when the stream loads; cleared by unInitInt.
     */
    private List<CuePoint> mCuePointList = null;
    /**
     * Grows by one per ad event and is never reset, so parameter names stay distinct even across
     * repeated init/uninit of the same adaptor.
     */
    private long mExtraObjCnt = 0;
    /**
     * Armed when the stream manager loads and after each live AD_BREAK_ENDED; the next live
     * STARTED sends an ad break start and disarms it.
     */
    private boolean mSendAdBreakStartEvent = false;
    private final VOOSMPIMADAITrackingAdaptor mAdaptor; // self
    
    public VOOSMPIMADAITrackingAdaptor() {
        mAdaptor = this;
        
        voLog.i(TAG, "Constructing VOOSMPIMADAITrackingAdaptor");
        if (mAdaptor != this) {
            voLog.e(TAG, "mAdaptor != this");
        }

        // Without every listed IMA class the constructor returns before
        // initEventHandlerOnMainThread, so the main-thread handler is only set up when the SDK is
        // present.
        if (!isIMADAISDKAvailable()) {
            return;
        }

        initEventHandlerOnMainThread();
    }

    @Override
    public boolean isSDKAvailable() {
        return isIMADAISDKAvailable();
    }

    @Override
    public boolean initializeJavaSDK()
    {
        // init only queues a message, so true means the work was posted, not that the stream was
        // requested.
        init();
        return true;
    }

    @Override
    public boolean unInitializeJavaSDK()
    {
        unInit();
        return true;
    }

    @Override
    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE execSDKAction(String action) {
        // Only "setAdUiContainer" is recognized; it re-reads the adUiContainer param, so an app
        // can supply the container after init and apply it this way.
        if (action.equals("setAdUiContainer")) {
            setAdUiContainer();
            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
        } else {
            voLog.e(TAG, "Unknown action '" + action + "'");
            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
        }
    }

    /**
     * Receives a whole SDK event serialized as JSON, built by newSDKEvent plus event-specific
     * keys.
     */
    native private void nativeSendSDKEventToAdsMgr(long nativeContext, String jsonStr);
    /**
     * Receives a named live ad event such as IMADAI_AD_START together with its JSON data.
     */
    native private void nativeSendAdEventToAdsMgr(long nativeContext, String adEventName, String dataStr);
    /**
     * Receives per-ad details; only the VOD path of STARTED calls it.
     */
    native private void nativeSetAdDetails(long nativeContext, int adPodIndex, int adPosition, boolean isSkippable, int skipTimeOffset, String adID, String creativeId, String adTitle);

    public void init() {
        voLog.i(TAG, "msgInit");
        // Always queued, even from the main thread; initInt does the work when the message is
        // handled.
        sendMessageToMainThread(msgInit, 0, 0, mAdaptor);
    }

    public void unInit() {
        // Teardown runs immediately when already on the main thread. Init, by contrast, is always
        // queued, even when called from the main thread, so teardown is queued as well: an init
        // still queued is torn down after it runs, and a second teardown does nothing.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            unInitInt();
        }
        voLog.i(TAG, "msgUnInit");
        sendMessageToMainThread(msgUnInit, 0, 0, mAdaptor);
    }

    public void callSendID3(String id3) {
        voLog.i(TAG, "msgSendID3");
        // The ID3 string travels as the message object; sendID3Int checks its type on the main
        // thread.
        sendMessageToMainThread(msgSendID3, 0, 0, id3);
    }

    public void setAdUiContainer() {
        voLog.i(TAG, "setAdUiContainer");
        sendMessageToMainThread(msgSetAdUiContainer, 0, 0, mAdaptor);
    }

    /**
     * Instance initializers run in textual order, so the IDs are msgInit = 1, msgUnInit = 2,
     * msgSetAdUiContainer = 3 and msgSendID3 = 4.
     */
    int nextMsg = 0;
    private final int msgInit = ++nextMsg;
    private final int msgUnInit = ++nextMsg;
    private final int msgSetAdUiContainer = ++nextMsg;
    private final int msgSendID3 = ++nextMsg;

    @Override
    public void handleMessageOnMainThread(Message msg) {
        // Messages are handled one at a time in posting order on the main thread; an ID matching
        // none of the four is ignored.
        if (msgInit == msg.what) {
            initInt();
        }
        else if (msgUnInit == msg.what) {
            unInitInt();
        }
        else if (msgSendID3 == msg.what) {
            sendID3Int(msg.obj);
        }
        else if (msgSetAdUiContainer == msg.what) {
            voLog.i(TAG, "msgSetAdUiContainer");
            setAdUiContainerInt();
        }
    }

    private boolean isDebug() {
        boolean debug = voLog.enablePrintLog();
        voLog.i(TAG, "debug is " + (debug ? "on" : "off"));
        return debug;
    }

    private static boolean isIMADAISDKAvailable() {
        String nameSpace = "IMADAI";
        List<String> classNames = Arrays.asList(
                "com.google.ads.interactivemedia.v3.api.AdError",
                "com.google.ads.interactivemedia.v3.api.AdErrorEvent",
                "com.google.ads.interactivemedia.v3.api.AdEvent",
                "com.google.ads.interactivemedia.v3.api.AdsLoader",
                "com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent",
                "com.google.ads.interactivemedia.v3.api.CuePoint",
                "com.google.ads.interactivemedia.v3.api.ImaSdkFactory",
                "com.google.ads.interactivemedia.v3.api.ImaSdkSettings",
                "com.google.ads.interactivemedia.v3.api.StreamDisplayContainer",
                "com.google.ads.interactivemedia.v3.api.StreamManager",
                "com.google.ads.interactivemedia.v3.api.StreamRequest",
                "com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate",
                "com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer"
        );

        // The "IMADAI" namespace and class list go to areClassesAvailable, and its result is
        // logged and returned unchanged.
        boolean result = areClassesAvailable(nameSpace, classNames);
        voLog.i(TAG, "returning " + result);
        return result;
    }

    String getCuePointJSONStr(CuePoint cuePoint) {
        return getCuePointJSONObject(cuePoint).toString();
    }

    JSONObject getCuePointJSONObject(CuePoint cuePoint) {
        // IMA cue point times are in seconds and are scaled to milliseconds, e.g. a start of 12.5
        // s becomes 12500.0.
        double startTimeMS = 1000.0 * cuePoint.getStartTime();
        double endTimeMS = 1000.0 * cuePoint.getEndTime();
        boolean isPlayed = cuePoint.isPlayed();

        JSONObject jsonObj = new JSONObject();
        JSONObjectPutDouble(jsonObj, "startTime", startTimeMS);
        JSONObjectPutDouble(jsonObj, "endTime", endTimeMS);
        JSONObjectPutBoolean(jsonObj, "isPlayed", isPlayed);
        return jsonObj;
    }

    /**
     * Every SDK event starts with these two keys, e.g.
     * {"eventSource":"IMADAI","eventType":"onAdError"}, before callers add their own.
     */
    private JSONObject newSDKEvent(String eventSource, String eventType) {
        JSONObject json = new JSONObject();
        JSONObjectPutString(json, "eventSource", eventSource);
        JSONObjectPutString(json, "eventType", eventType);
        return json;
    }

    private void logAndSendSDKEvent(JSONObject event) {
        // The string is built once, so the log line shows exactly what native code receives.
        String eventStr = event.toString();
        voLog.i(TAG, "SDK Event: " + eventStr);
        nativeSendSDKEventToAdsMgr(getNativeContext(), eventStr);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        AdError error = adErrorEvent.getError();

        voLog.i(TAG, "[IMADAI: got AdErrorEvent: " + error.toString() + "]");
        // The error event adds the error type, code name, code number and message to the common
        // two keys.
        JSONObject event = newSDKEvent("IMADAI", "onAdError");

        String errorTypeStr = String.valueOf(error.getErrorType());
        if (errorTypeStr != null) {
            JSONObjectPutString(event, "adErrorType", errorTypeStr);
        }

        String errorCodeNameStr = error.getErrorCode().name();
        JSONObjectPutString(event, "adErrorCodeName", errorCodeNameStr);

        JSONObjectPutInteger(event, "adErrorCodeNumber", error.getErrorCodeNumber());

        String errorMessage = error.getMessage();
        JSONObjectPutString(event, "adErrorMessage", errorMessage);

        logAndSendSDKEvent(event);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        AdEvent.AdEventType eventType = adEvent.getType();

        JSONObject event = newSDKEvent("IMADAI", "onAdEvent");
        // Each event gets a fresh name like "extraObj#0", then "extraObj#1", under which the
        // AdEvent object itself is stored as an SDK parameter, and the JSON carries only that
        // name.
        String parName = "extraObj#" + (mExtraObjCnt++);
        getAdMgr().setSDKParam(VOOSMPAdType.VO_OSMP_SDK_ID.VO_OSMP_SDK_IMADAI, parName, adEvent);
        JSONObjectPutString(event, "extraObjParName", parName);
        logAndSendSDKEvent(event);
        // The parameter is cleared once the native send returns, so the event object can be looked
        // up by name only during that call.
        getAdMgr().setSDKParam(VOOSMPAdType.VO_OSMP_SDK_ID.VO_OSMP_SDK_IMADAI, parName, null);

        // Progress events are still forwarded above but skip the logging and type handling below.
        if (eventType == AdEvent.AdEventType.AD_PROGRESS) {
            return;
        }

        voLog.i(TAG, "Received IMA-DAI Ad event " + adEvent.getType());

        // Live streams turn STARTED, COMPLETED and AD_BREAK_ENDED into named ad events; VOD
        // streams only report ad details on STARTED.
        switch (adEvent.getType()) {
            case STARTED:
                if (isLive()) {
                    sendAdStartEvent(adEvent);
                } else {
                    setAdDetails(adEvent);
                }
                break;
            case CUEPOINTS_CHANGED:
                if (mStreamManager == null) {
                    break;
                }

                voLog.i(TAG, "[IMADAI: calling mStreamManager.getCuePoints()]");
                List<CuePoint> cuePointList = mStreamManager.getCuePoints();
                if (cuePointList == null) {
                    voLog.i(TAG, "[IMADAI: mStreamManager.getCuePoints() == null]");
                } else {
                    dumpCuePointList(cuePointList);
                    // Only the first non-null cue point list of a session is kept. Later
                    // CUEPOINTS_CHANGED lists are only logged.
                    if (mCuePointList == null) {
                        mCuePointList = cuePointList;
                    }
                }
                break;
            case COMPLETED:
                if (isLive()) {
                    sendAdEvent("IMADAI_AD_END", new JSONObject());
                }
                break;
            case AD_BREAK_ENDED:
                if (isLive()) {
                    // Re-arming here makes the first STARTED of the next break send
                    // IMADAI_AD_BREAK_START again.
                    mSendAdBreakStartEvent = true;
                    sendAdEvent("IMADAI_AD_BREAK_END", new JSONObject());
                }
                break;
            case CLICKED:
                // After notifying the app of the click-through, control falls into default and
                // leaves the switch.
                getAdMgr().onAppNotify(VOOSMPAdType.VO_OSMP_APP_NOTIFICATION_ID.VO_OSMP_APP_NOTIFICATION_CLICK_THROUGH, null, null);
            default:
                break;
        }
    }

    /**
     * For a pod of three ads: the first STARTED sends IMADAI_AD_BREAK_START (pod time offset and
     * ad count) then IMADAI_AD_START; the second and third send only IMADAI_AD_START.
     */
    private void sendAdStartEvent(AdEvent adEvent) {
        Ad ad = adEvent.getAd();
        AdPodInfo adPodInfo = ad != null ? ad.getAdPodInfo() : null;
        if (mSendAdBreakStartEvent) {
            JSONObject object = new JSONObject();
            // With no ad or pod info the break-start event is still sent, with empty data.
            if (adPodInfo != null) {
                jsonObjectPut(object, "startTime", adPodInfo.getTimeOffset());
                jsonObjectPut(object, "podsCount", adPodInfo.getTotalAds());
            }
            sendAdEvent("IMADAI_AD_BREAK_START", object);
            mSendAdBreakStartEvent = false;
        }
        // Values go through jsonObjectPut; with org.json on Android a null value such as a missing
        // title leaves the key out.
        JSONObject object = new JSONObject();
        if (adPodInfo != null) {
            jsonObjectPut(object, "podsCount", adPodInfo.getTotalAds());
            jsonObjectPut(object, "adPosition", adPodInfo.getAdPosition());
        }
        if (ad != null) {
            jsonObjectPut(object, "duration", ad.getDuration());
            jsonObjectPut(object, "adID", ad.getAdId());
            jsonObjectPut(object, "adTitle", ad.getTitle());
            jsonObjectPut(object, "adSystem", ad.getAdSystem());
            jsonObjectPut(object, "creativeAdId", ad.getCreativeAdId());
        }
        sendAdEvent("IMADAI_AD_START", object);
    }

    private void sendAdEvent(String adEventName, JSONObject object) {
        nativeSendAdEventToAdsMgr(getNativeContext(), adEventName, object.toString());
    }

    /**
     * Unlike the live path, this reads the ad and its pod info without null checks.
     */
    private void setAdDetails(AdEvent adEvent) {
        Ad ad = adEvent.getAd();
        AdPodInfo adPodInfo = ad.getAdPodInfo();

        String adId = ad.getAdId();
        String creativeId =  ad.getCreativeId();
        boolean isSkippable = ad.isSkippable();
        // A skippable ad is reported with a fixed offset of 5000, a non-skippable one with -1.
        int skipTimeOffset = isSkippable ? 5000 : -1;
        String adTitle = ad.getTitle();

        int adPosition = adPodInfo.getAdPosition();
        int adPodIndex = adPodInfo.getPodIndex();

        nativeSetAdDetails(getNativeContext(), adPodIndex, adPosition, isSkippable, skipTimeOffset, adId, creativeId, adTitle);
    }

    /**
     * Extracts contents of param "uiElements". Returns null if it's not set or has the wrong type.
     */
    public Set<UiElement> getUiElementsFromParam() {
        if (!isParamSet("uiElements")) {
            return null;
        }
        Set<UiElement> uiElements = null;
        try {
            // Through type erasure the cast only checks that the value is a Set; element types are
            // not verified here.
            uiElements = (Set<UiElement>)getParam("uiElements"); // Exception if conflicting type has been set earlier
        }
        catch(ClassCastException e) {
            voLog.e(TAG, "Type of uiElements is not Set<UiElement>");
        }
        return uiElements;
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        voLog.i(TAG, "[IMADAI: AdsManagerLoadedEvent: " + adsManagerLoadedEvent.toString() + "]");
        // Listeners are added before init so events raised during init already reach this adaptor.
        mStreamManager = adsManagerLoadedEvent.getStreamManager();
        mStreamManager.addAdErrorListener(this);
        mStreamManager.addAdEventListener(this);

        // When the uiElements param is set it is passed through rendering settings; otherwise the
        // stream manager uses its default init.
        Set<UiElement> uiElements = getUiElementsFromParam();
        if (uiElements != null) {
            AdsRenderingSettings settings = mSdkFactory.createAdsRenderingSettings();
            settings.setUiElements(uiElements);
            voLog.i(TAG, "[IMADAI: calling mStreamManager.init(settings)]");
            mStreamManager.init(settings);
        } else {
            voLog.i(TAG, "[IMADAI: calling mStreamManager.init()]");
            mStreamManager.init();
        }

        // Arms the flag so the first live ad of the stream also sends an ad break start.
        mSendAdBreakStartEvent = true;
    }

    private void createAdsLoader() {
        voLog.i(TAG, "[IMADAI: calling new ImaSdkSettings()]");
        // playerType and debugMode are optional params, each applied only when set.
        ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();

        String playerType = getStringParam("playerType");
        if (playerType != null) {
            voLog.i(TAG, "[IMADAI: calling settings.setPlayerType(" + playerType + ")]");
            settings.setPlayerType(playerType);
        }

        Boolean debugMode = getBooleanParamObj("debugMode");
        if (debugMode != null) {
            boolean b = debugMode;
            voLog.i(TAG, "[IMADAI: calling settings.setDebugMode(" + b + ")]");
            settings.setDebugMode(b);
        }

        voLog.i(TAG, "[IMADAI: calling mSdkFactory.createAdsLoader(" + mContext + ")]");
        // Depends on mSdkFactory and mContext, which initInt sets before calling this.
        mAdsLoader = mSdkFactory.createAdsLoader(mContext, settings);
    }

    private StreamRequest buildStreamRequest() {
        VideoStreamPlayer videoStreamPlayer = createVideoStreamPlayer();
        voLog.i(TAG, "[IMADAI: calling mDisplayContainer.setVideoStreamPlayer(" + videoStreamPlayer + ")]");
        // The player and ad container are attached to the display container before the request
        // that references it is created.
        mDisplayContainer.setVideoStreamPlayer(videoStreamPlayer);
        setAdUiContainerInt();
        StreamRequest request = null;

        // Live streams are requested by asset key, VOD streams by content source ID and video ID;
        // both pass the API key.
        mApiKey = getStringParam("apiKey");
        if (mIsLive) {
            // mApiKey may be null here
            mAssetKey = getStringParam("assetKey");
            voLog.i(TAG, "[IMADAI: calling createLiveStreamRequest(" + mAssetKey + ", " + mApiKey + ", " + mDisplayContainer + "]");
            request = mSdkFactory.createLiveStreamRequest(mAssetKey, mApiKey, mDisplayContainer);
        }
        else {
            mContentSourceId = getStringParam("contentSourceId");
            mVideoId = getStringParam("videoId");
            // mApiKey may be null here
            voLog.i(TAG, "[IMADAI: calling createVodStreamRequest(" + mContentSourceId + ", " + mVideoId + ", " + mApiKey + ", " + mDisplayContainer + "]");
            request = mSdkFactory.createVodStreamRequest(mContentSourceId, mVideoId, mApiKey, mDisplayContainer);
        }

        return request;
    }

    private VideoStreamPlayer createVideoStreamPlayer() {
        return new VideoStreamPlayer() {
            @Override
            public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
                voLog.i(TAG, "[IMADAI: Stream loaded, URL: " + url + ", subtitles: " + subtitles.toString() + " ]");
                // Any failure, missing stream manager or cue points, is logged below and the
                // stream URL is not passed on.
                if (sendMetadataToAdsMgr(url, subtitles)) {
                    return;
                }
                voLog.i(TAG, "[IMADAI: failed to send stream data to app]");
            }

            @Override
            public void addCallback(VideoStreamPlayerCallback callback) {
                voLog.i(TAG, "[IMADAI: adding stream player Callback]");
                mPlayerCallbacks.add(callback);
            }

            @Override
            public void removeCallback(VideoStreamPlayerCallback callback) {
                voLog.i(TAG, "[IMADAI: removing stream player Callback]");
                mPlayerCallbacks.remove(callback);
            }

            @Override
            public void onAdBreakStarted() {
                voLog.i(TAG, "[IMADAI: ad break started]");
            }

            @Override
            public void onAdBreakEnded() {
                voLog.i(TAG, "[IMADAI: ad break ended]");
            }

            @Override
            public void onAdPeriodStarted() {
                voLog.i(TAG, "[IMADAI: ad period started]");
            }

            @Override
            public void onAdPeriodEnded() {
                voLog.i(TAG, "[IMADAI: ad period ended]");
            }

            @Override
            public VideoProgressUpdate getContentProgress() {
                // Progress comes from getCurrPos and getMainStreamDuration; a position of -1 or an
                // adaptor not yet initialized yields VIDEO_TIME_NOT_READY.
                if (!mIsInitialized) {
                    voLog.i(TAG, "[IMADAI: not initialized, return VIDEO_TIME_NOT_READY (this: " + this + "]");
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }

                long pos = getCurrPos();
                long duration = getMainStreamDuration();

                if (pos == -1) {
                    voLog.i(TAG, "[IMADAI: pos is -1, return VIDEO_TIME_NOT_READY]");
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                } else {
                    voLog.i(TAG, "[IMADAI: return VideoProgressUpdate(" + pos + ", " + duration +")]");
                    return new VideoProgressUpdate(pos, duration);
                }
            }

            @Override
            public int getVolume() {
                // Volume is reported as 0 before initialization and 100 afterwards.
                return !mIsInitialized ? 0 : 100;
            }

            @Override
            public void seek(long timeMs) {
                if (!mIsInitialized) {
                    return;
                }

                // Seeking is not performed by this adaptor.
            }

        };
    }

    void initInt() {
        // Without a context param initialization stops here and mIsInitialized stays false.
        mContext = (Context)getContextParam("context");
        if (mContext == null) {
            voLog.e(TAG, "context is null");
            return;
        }

        // The isLive param defaults to false, which selects the VOD request.
        mIsLive = getBooleanParam("isLive", false);

        voLog.i(TAG, "[IMADAI: calling ImaSdkFactory.getInstance()]");
        mSdkFactory = ImaSdkFactory.getInstance();

        // Created before the player is handed to the SDK, because the player's addCallback writes
        // to this list.
        mPlayerCallbacks = new ArrayList<>();

        voLog.i(TAG, "[IMADAI: calling mSdkFactory.createStreamDisplayContainer()]");
        mDisplayContainer = mSdkFactory.createStreamDisplayContainer();

        // Create an AdsLoader.
        createAdsLoader();

        voLog.i(TAG, "[IMADAI: calling mAdsLoader.addAdErrorListener()]");
        // Listeners are registered before requestStream so the loaded and error results have a
        // receiver.
        mAdsLoader.addAdErrorListener(this);
        voLog.i(TAG, "[IMADAI: calling mAdsLoader.addAdsLoadedListener()]");
        mAdsLoader.addAdsLoadedListener(this);

        // Request video stream.
        StreamRequest request = buildStreamRequest();
        voLog.i(TAG, "[IMADAI: calling mAdsLoader.requestStream()]");
        mAdsLoader.requestStream(request);

        // Set last, so the player reports not-ready progress until the stream has been requested.
        mIsInitialized = true;
    }

    void unInitInt() {
        // Each step is null-guarded, so a second teardown only clears fields that are already
        // null.
        if (mAdsLoader != null) {
            voLog.i(TAG, "[IMADAI: calling mAdsLoader.contentComplete()]");
            mAdsLoader.contentComplete();
            mAdsLoader = null;
        }

        if (mStreamManager != null) {
            voLog.i(TAG, "[IMADAI: calling mStreamManager.destroy()]");
            mStreamManager.destroy();
            mStreamManager = null;
        }

        if (mDisplayContainer != null) {
            voLog.i(TAG, "[IMADAI: calling mDisplayContainer.setVideoStreamPlayer(null)]");
            mDisplayContainer.setVideoStreamPlayer(null);
            mDisplayContainer = null;
        }

        // mIsLive, mContext, the stream keys, mAdUiContainer, mSendAdBreakStartEvent and
        // mExtraObjCnt keep their values.
        mPlayerCallbacks = null;
        mCuePointList = null;
        mSdkFactory = null;
        mIsInitialized = false;
    }

    private JSONObject hashStrStrToJson(HashMap<String,String> hash) {
        JSONObject jsonObj = new JSONObject();
        // A key whose put fails is logged and left out; the other keys are kept.
        for (String key : hash.keySet()) {
            String value = hash.get(key);
            try {
                jsonObj.put(key, value);
            }
            catch (JSONException e) {
                voLog.w(TAG, "failed to set key " + key + " = " + value + " : " + e.getMessage());
            }
        }

        return jsonObj;
    }

    /**
     * Any put failure is logged and the key is skipped rather than aborting the event being built.
     */
    private <T> void jsonObjectPut(JSONObject json, String key, T value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            voLog.e(TAG, "JSONException while putting value to JSONObject");
        }
    }

    private boolean sendMetadataToAdsMgr(String url, List<HashMap<String, String>> subtitles) {
        // Returns false only when the stream manager or cue points are missing; otherwise the
        // event is sent and true is returned.
        if (mStreamManager == null) {
            voLog.w(TAG, "mStreamManager is null");
            return false;
        }

        // Fetches cue points lazily if no CUEPOINTS_CHANGED has supplied them yet. The list is
        // kept for later calls in the session.
        if (mCuePointList == null) {
            mCuePointList = mStreamManager.getCuePoints();
        }

        if (mCuePointList == null) {
            voLog.w(TAG, "mStreamManager.getCuePoints() == null");
            return false;
        }

        // The sent event looks like
        // {"eventSource":"IMADAI","eventType":"streamLoaded","contentURL":…,"subtitles":[…],"cuePoints":[…]}.
        JSONObject event = newSDKEvent("IMADAI", "streamLoaded");
        if (url != null) {
            voLog.i(TAG, "contentURL: " + url);
            JSONObjectPutString(event, "contentURL", url);
        }

        JSONArray jsonArray = new JSONArray();

        // Each subtitle map becomes one JSON object of string pairs in the subtitles array.
        for (HashMap<String, String> subtitle : subtitles) {
            JSONObject str = hashStrStrToJson(subtitle);
            jsonArray.put(str);
        }

        JSONObjectPutJSONArray(event, "subtitles", jsonArray);

        dumpCuePointList(mCuePointList);

        jsonArray = new JSONArray();
        // Each cue point becomes {startTime, endTime in milliseconds, isPlayed}, in list order.
        for (CuePoint cuePoint : mCuePointList) {
            jsonArray.put(getCuePointJSONObject(cuePoint));
        }

        JSONObjectPutJSONArray(event, "cuePoints", jsonArray);
        if (event.length() <= 2) {
            voLog.w(TAG, "No metadata was received.");
        }
        logAndSendSDKEvent(event);
        return true;
    }

    private void setAdUiContainerInt() {
        // A missing param only logs a warning and leaves any earlier container in place.
        Object param = getParam("adUiContainer", null);
        if (param == null) {
            voLog.w(TAG, "adUiContainer is null");
            return;
        }

        try {
            mAdUiContainer = (ViewGroup) param;
            // The container is stored even when no display container exists yet; initInt calls
            // this again after creating one.
            if (mDisplayContainer != null) {
                voLog.i(TAG, "[IMADAI: calling mDisplayContainer.setAdContainer(" + mAdUiContainer + ")]");
                mDisplayContainer.setAdContainer(mAdUiContainer);
            }
        }
        catch(ClassCastException e) {
            voLog.e(TAG, "adUiContainer is not a ViewGroup: " + param);
        }
    }

    private void sendID3Int(Object obj)
    {
        // Anything other than a String falls through to the error log below.
        if (obj instanceof String) {
            try {
                // Before initInt or after unInitInt there is no list, and the ID3 text is dropped
                // without a log.
                if (mPlayerCallbacks == null) {
                    return;
                }

                String id3 = (String)obj;
                if (mPlayerCallbacks.isEmpty()) {
                    voLog.w(TAG, "There is no player callback to receive ID3: " + id3);
                }
                // Every registered callback receives the same ID3 text.
                for (VideoStreamPlayer.VideoStreamPlayerCallback streamPlayerCallback : mPlayerCallbacks) {
                    voLog.i(TAG, "[IMADAI: calling onUserTextReceived(" + id3 + ") on player callback " + streamPlayerCallback);
                    streamPlayerCallback.onUserTextReceived(id3);
                }
                return;
            } catch (ClassCastException e) {
                // reported below
            }
        }
        voLog.e(TAG, "obj is not a String");
    }

    private void dumpCuePoint(CuePoint cuePoint) {
        if(cuePoint == null) {
            voLog.w(TAG, "CuePoint: <null>");
        }
        else {
            voLog.i(TAG, "CuePoint: start: " + cuePoint.getStartTime() + ", end: " + cuePoint.getEndTime() + ", played: " + cuePoint.isPlayed());
        }
    }

    private void dumpCuePointList(List<CuePoint> list) {
        // A null list is logged as an error instead of being iterated.
        if (list == null) {
            voLog.e(TAG, "Got null cuePointList");
            return;
        }

        voLog.i(TAG, "CuePointList:");
        for (CuePoint cuePoint : list) {
            dumpCuePoint(cuePoint);
        }
    }
}
