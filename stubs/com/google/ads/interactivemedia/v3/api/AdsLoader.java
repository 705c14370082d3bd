// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3, not served here): only what
// com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor calls.
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);
    void addAdsLoadedListener(AdsLoadedListener listener);
    void requestStream(StreamRequest request);
    void contentComplete();
    ImaSdkSettings getSettings();

    interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
