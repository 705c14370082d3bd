// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3, not served here): only what
// com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor calls.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

public interface StreamManager {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);
    void addAdEventListener(AdEvent.AdEventListener listener);
    void init();
    void init(AdsRenderingSettings settings);
    List<CuePoint> getCuePoints();
    void destroy();
}
