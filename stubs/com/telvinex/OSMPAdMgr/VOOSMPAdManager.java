// Stand-in for the OSMP player SDK's native ads manager, the receiving end of a tracking adaptor. It
// keeps the SDK parameters the app and the adaptor set (setSDKParam), and records, in arrival order,
// what reaches it: SDK events (JSON), ad events (name + JSON), ad details and app notifications. Each
// record is also logged under the tag "VOOSMPAdManager". The adaptor's native methods reach it
// through the small JNI library built from stubs/native/voosmpadmgr.c (see VOOSMPTrackingAdaptorBase).
package com.telvinex.OSMPAdMgr;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VOOSMPAdManager {
    private static final String TAG = "VOOSMPAdManager";
    private static final Map<Long, VOOSMPAdManager> MANAGERS = new HashMap<>();
    private static long sNextContext = 1;

    private final long mNativeContext;
    private final Map<String, Object> mParams = Collections.synchronizedMap(new HashMap<String, Object>());
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

    public VOOSMPAdManager() {
        synchronized (MANAGERS) {
            mNativeContext = sNextContext++;
            MANAGERS.put(mNativeContext, this);
        }
    }

    static VOOSMPAdManager fromNativeContext(long nativeContext) {
        synchronized (MANAGERS) {
            return MANAGERS.get(nativeContext);
        }
    }

    long getNativeContext() {
        return mNativeContext;
    }

    /**
     * Sets (or, with null, removes) a parameter of the SDK: the app sets the adaptor's inputs
     * (context, isLive, apiKey, assetKey, contentSourceId, videoId, ...) here.
     */
    public void setSDKParam(VOOSMPAdType.VO_OSMP_SDK_ID sdkId, String name, Object value) {
        if (value == null) {
            mParams.remove(name);
        } else {
            mParams.put(name, value);
        }
    }

    public void onAppNotify(VOOSMPAdType.VO_OSMP_APP_NOTIFICATION_ID id, Object param1, Object param2) {
        record("notify " + id.name());
    }

    /**
     * Everything received so far, oldest first: "sdkEvent {json}", "adEvent NAME {json}",
     * "adDetails podIndex=.. ..." and "notify ID".
     */
    public List<String> getReceived() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    Object getParam(String name) {
        return mParams.get(name);
    }

    boolean hasParam(String name) {
        return mParams.containsKey(name);
    }

    /**
     * No player is attached to the stand-in: the main content's position is unknown (-1).
     */
    long getCurrPos() {
        return -1;
    }

    long getDuration() {
        return 0;
    }

    void onSDKEvent(String json) {
        record("sdkEvent " + json);
    }

    void onAdEvent(String name, String json) {
        record("adEvent " + name + " " + json);
    }

    void onAdDetails(int adPodIndex, int adPosition, boolean isSkippable, int skipTimeOffset, String adId,
                     String creativeId, String adTitle) {
        record("adDetails podIndex=" + adPodIndex + " position=" + adPosition + " skippable=" + isSkippable
                + " skipOffset=" + skipTimeOffset + " adId=" + adId + " creativeId=" + creativeId + " title=" + adTitle);
    }

    private void record(String what) {
        Log.i(TAG, what);
        mReceived.add(what);
    }
}
