// Stand-in for the OSMP player SDK's tracking adaptor base (com.telvinex.OSMPAdMgr.VOOSMPTrackingAdaptorBase):
// the members VOOSMPIMADAITrackingAdaptor uses. Each adaptor gets its own VOOSMPAdManager stand-in
// (getAdMgr()), whose SDK parameters are the adaptor's params. The adaptor's native methods are served
// by libvoosmpadmgr.so (stubs/native/voosmpadmgr.c, built by gcc during the build next to the
// classes), which hands each call back to the deliver* methods below and so to the ad manager.
package com.telvinex.OSMPAdMgr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public abstract class VOOSMPTrackingAdaptorBase {
    private static final String TAG = "VOOSMPTrackingAdaptor";
    private static final String LIB = "voosmpadmgr";

    static {
        loadNativeLibrary();
    }

    private final VOOSMPAdManager mAdMgr = new VOOSMPAdManager();
    private Handler mMainHandler;

    public abstract boolean isSDKAvailable();

    public abstract boolean initializeJavaSDK();

    public abstract boolean unInitializeJavaSDK();

    public abstract VOOSMPAdType.VO_OSMP_AD_RETURN_CODE execSDKAction(String action);

    public abstract void handleMessageOnMainThread(Message msg);

    /**
     * True when every class can be loaded.
     */
    public static boolean areClassesAvailable(String nameSpace, List<String> classNames) {
        for (String name : classNames) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, nameSpace + ": class " + name + " not available");
                return false;
            }
        }
        return true;
    }

    public VOOSMPAdManager getAdMgr() {
        return mAdMgr;
    }

    public long getNativeContext() {
        return mAdMgr.getNativeContext();
    }

    protected void initEventHandlerOnMainThread() {
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleMessageOnMainThread(msg);
            }
        };
    }

    /**
     * Dropped (and logged) when the main-thread handler was never set up.
     */
    protected void sendMessageToMainThread(int what, int arg1, int arg2, Object obj) {
        if (mMainHandler == null) {
            Log.w(TAG, "no main thread handler, message " + what + " dropped");
            return;
        }
        mMainHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    public boolean isLive() {
        return getBooleanParam("isLive", false);
    }

    /**
     * The main content's position in ms, -1 while unknown.
     */
    public long getCurrPos() {
        return mAdMgr.getCurrPos();
    }

    public long getMainStreamDuration() {
        return mAdMgr.getDuration();
    }

    public boolean isParamSet(String name) {
        return mAdMgr.hasParam(name);
    }

    public Object getParam(String name) {
        return mAdMgr.getParam(name);
    }

    public Object getParam(String name, Object defaultValue) {
        return isParamSet(name) ? getParam(name) : defaultValue;
    }

    public String getStringParam(String name) {
        Object value = getParam(name);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBooleanParamObj(String name) {
        Object value = getParam(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public boolean getBooleanParam(String name, boolean defaultValue) {
        Boolean value = getBooleanParamObj(name);
        return value == null ? defaultValue : value;
    }

    public Object getContextParam(String name) {
        return getParam(name);
    }

    public static void JSONObjectPutString(JSONObject json, String key, String value) {
        put(json, key, value);
    }

    public static void JSONObjectPutDouble(JSONObject json, String key, double value) {
        put(json, key, value);
    }

    public static void JSONObjectPutBoolean(JSONObject json, String key, boolean value) {
        put(json, key, value);
    }

    public static void JSONObjectPutInteger(JSONObject json, String key, int value) {
        put(json, key, value);
    }

    public static void JSONObjectPutJSONArray(JSONObject json, String key, JSONArray value) {
        put(json, key, value);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "failed to set " + key, e);
        }
    }

    // Called by libvoosmpadmgr.so for the adaptor's native methods.
    void deliverSDKEvent(long nativeContext, String json) {
        VOOSMPAdManager.fromNativeContext(nativeContext).onSDKEvent(json);
    }

    void deliverAdEvent(long nativeContext, String name, String json) {
        VOOSMPAdManager.fromNativeContext(nativeContext).onAdEvent(name, json);
    }

    void deliverAdDetails(long nativeContext, int adPodIndex, int adPosition, boolean isSkippable, int skipTimeOffset,
                          String adId, String creativeId, String adTitle) {
        VOOSMPAdManager.fromNativeContext(nativeContext).onAdDetails(adPodIndex, adPosition, isSkippable, skipTimeOffset,
                adId, creativeId, adTitle);
    }

    /**
     * The app's own native library directory first; else the copy the build leaves beside the
     * classes. A library already bound to another class loader in this process (several
     * Robolectric sandboxes) is loaded again from a private copy.
     */
    private static void loadNativeLibrary() {
        try {
            System.loadLibrary(LIB);
            return;
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, LIB + " not in the library path: " + e.getMessage());
        }
        URL url = VOOSMPTrackingAdaptorBase.class.getResource("/" + System.mapLibraryName(LIB));
        if (url == null) {
            Log.e(TAG, System.mapLibraryName(LIB) + " not found: the ad manager gets no adaptor events");
            return;
        }
        try {
            if ("file".equals(url.getProtocol())) {
                try {
                    System.load(new File(url.toURI()).getAbsolutePath());
                    return;
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "loading a private copy: " + e.getMessage());
                }
            }
            File copy = File.createTempFile(LIB, ".so");
            copy.deleteOnExit();
            try (InputStream in = url.openStream()) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            System.load(copy.getAbsolutePath());
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "can't load " + url, e);
        }
    }
}
