// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3, not served here): only what
// com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor calls.
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

/** The app side player the SDK drives: it loads the stitched stream and reports progress. */
public interface VideoStreamPlayer {
    void loadUrl(String url, List<HashMap<String, String>> subtitles);
    void addCallback(VideoStreamPlayerCallback callback);
    void removeCallback(VideoStreamPlayerCallback callback);
    void onAdBreakStarted();
    void onAdBreakEnded();
    void onAdPeriodStarted();
    void onAdPeriodEnded();
    VideoProgressUpdate getContentProgress();
    int getVolume();
    void seek(long timeMs);

    interface VideoStreamPlayerCallback {
        void onUserTextReceived(String userText);
    }
}
