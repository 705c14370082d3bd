// Stand-in for the proprietary OSMP player SDK's player (com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl).
// It decodes and draws nothing: it walks through the player's states and reports the events the project
// listens for on the main Looper. Opening checks only that the source can be reached (a short TCP
// connect to the URL's host:port, or the file's existence). Every opened VOD source lasts DURATION_MS.
// It holds no licence: setLicenseContent refuses every content and the analytics licence
// (getParameter(PARAM_ANALYTICS_LICENSE)) is none.
package com.telvinex.OSMPPlayerImpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceView;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ZOOM_MODE;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.UUID;

public class VOCommonPlayerImpl implements VOCommonPlayer {
    /** The length of every VOD source the stand-in opens. */
    public static final long DURATION_MS = 30 * 60 * 1000L;
    /** The parameter id of the analytics licence type. */
    public static final int PARAM_ANALYTICS_LICENSE = 65608;
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final String PREFS = "voOSMPPlayer";
    private static final String PREF_DRM_ID = "drm_unique_id";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mComplete = new Runnable() {
        @Override
        public void run() {
            mBasePosition = DURATION_MS;
            mState = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
            report(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE);
        }
    };

    private Context mContext;
    private VOCommonPlayerListener mListener;
    private VO_OSMP_STATE mState = VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZE;
    private boolean mOpened;
    private boolean mRendering;
    private boolean mAudioOnly;
    private boolean mLive;
    private long mBasePosition;
    private long mStartedAt;

    // What the DRM setters were given.
    private String mDRMLibrary;
    private String mDRMApi;
    private String mDRMFilePath;
    private VOOSMPVerificationInfo mDRMVerificationInfo;

    private boolean mAnalyticsExport;
    private VOOSMPAnalyticsExportListener mAnalyticsListener;

    @Override
    public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param) {
        if (param == null || param.getContext() == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN;
        }
        mContext = param.getContext().getApplicationContext();
        mState = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setView(SurfaceView view) {
        // The view is ignored and nothing is ever drawn on it, whereas the SDK's player renders
        // the video onto the surface it is given here.
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setZoomMode(VO_OSMP_ZOOM_MODE mode, Rect rect) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        mListener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** The stand-in knows no valid licence, so every content (an all-zero buffer included) is refused. */
    @Override
    public VO_OSMP_RETURN_CODE setLicenseContent(byte[] data) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String libApiName) {
        mDRMLibrary = libName;
        mDRMApi = libApiName;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMFilePath(String path) {
        mDRMFilePath = path;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
        mDRMVerificationInfo = info;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** Stable per device: derived from ANDROID_ID (a random UUID without one), kept in the player's prefs. */
    @Override
    public String getDRMUniqueIdentifier() {
        if (mContext == null) {
            return null;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_DRM_ID, null);
        if (id == null) {
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = (androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes()) : UUID.randomUUID()).toString();
            prefs.edit().putString(PREF_DRM_ID, id).apply();
        }
        return id;
    }

    /** Asynchronous: the result comes as OPEN_FINISHED, or ADAPTIVE_STREAMING_ERROR for a source it cannot reach. */
    @Override
    public VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam openParam) {
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZE) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        close();
        Uri uri = Uri.parse(url == null ? "" : url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        mLive = scheme.equals("udp") || scheme.equals("rtp");
        mAudioOnly = path.matches(".*\\.(mp3|aac|m4a|ogg|opus|flac|wav)$");
        mOpened = canOpen(uri, scheme);
        report(mOpened ? VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED
                : VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR);
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    private static boolean canOpen(Uri uri, String scheme) {
        if (scheme.isEmpty() || scheme.equals("file")) {
            return uri.getPath() != null && !uri.getPath().isEmpty() && new File(uri.getPath()).exists();
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            return false;
        }
        if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("rtsp")) {
            return true; // multicast and the like: nothing to connect to
        }
        int port = uri.getPort() > 0 ? uri.getPort() : scheme.equals("https") ? 443 : scheme.equals("rtsp") ? 554 : 80;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE start() {
        if (!mOpened) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (mState != VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            mState = VO_OSMP_STATE.VO_OSMP_STATE_PLAYING;
            mStartedAt = SystemClock.uptimeMillis();
            scheduleComplete();
            if (!mRendering) {
                mRendering = true;
                report(mAudioOnly ? VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_AUDIO_RENDER_START
                        : VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START);
            }
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE pause() {
        if (mState != VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        mBasePosition = getPosition();
        mState = VO_OSMP_STATE.VO_OSMP_STATE_PAUSED;
        mHandler.removeCallbacks(mComplete);
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE stop() {
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZE) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        mHandler.removeCallbacks(mComplete);
        mState = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
        mRendering = false;
        mBasePosition = 0;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE close() {
        VO_OSMP_RETURN_CODE ret = stop();
        mHandler.removeCallbacksAndMessages(null); // events of the closed source are not reported
        mOpened = false;
        mLive = false;
        mAudioOnly = false;
        return ret;
    }

    @Override
    public VO_OSMP_RETURN_CODE destroy() {
        close();
        mState = VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZE;
        mListener = null;
        mAnalyticsListener = null;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** Answers the new position, or -1 when no source is open. */
    @Override
    public long setPosition(long msec) {
        if (!mOpened) {
            return -1;
        }
        mBasePosition = mLive ? 0 : Math.max(0, Math.min(msec, DURATION_MS));
        mStartedAt = SystemClock.uptimeMillis();
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            scheduleComplete();
        }
        return mBasePosition;
    }

    private void scheduleComplete() {
        mHandler.removeCallbacks(mComplete);
        if (!mLive) {
            mHandler.postDelayed(mComplete, DURATION_MS - mBasePosition);
        }
    }

    @Override
    public long getPosition() {
        if (!mOpened) {
            return 0;
        }
        long position = mBasePosition;
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            position += SystemClock.uptimeMillis() - mStartedAt;
        }
        return mLive ? position : Math.min(position, DURATION_MS);
    }

    @Override
    public long getDuration() {
        return mOpened && !mLive ? DURATION_MS : 0;
    }

    @Override
    public long getMaxPosition() {
        return mLive ? getPosition() : getDuration();
    }

    /** Live sources play at the live edge, so their UTC position is now; -1 (unknown) otherwise. */
    @Override
    public long getUTCPosition() {
        return mOpened && mLive ? System.currentTimeMillis() : -1;
    }

    @Override
    public boolean isLiveStreaming() {
        return mOpened && mLive;
    }

    @Override
    public VO_OSMP_STATE getPlayerState() {
        return mState;
    }

    /** The analytics licence type is 0: the stand-in holds no analytics licence. Other ids are unknown. */
    @Override
    public Object getParameter(int paramId) {
        return paramId == PARAM_ANALYTICS_LICENSE ? Integer.valueOf(0) : null;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable) {
        mAnalyticsExport = enable;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setAnalyticsVoExportListener(VOOSMPAnalyticsExportListener listener) {
        mAnalyticsListener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** Without an analytics licence nothing is exported: the packet is an empty JSON array. */
    @Override
    public String getAnalyticsVoExportPacket() {
        return "[]";
    }

    private void report(final VO_OSMP_CB_EVENT_ID id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onVOEvent(id, 0, 0, null);
                }
            }
        });
    }
}
