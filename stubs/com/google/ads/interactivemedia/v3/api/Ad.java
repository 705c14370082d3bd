// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3, not served here): only what
// com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor calls.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    AdPodInfo getAdPodInfo();
    double getDuration();
    String getAdId();
    String getTitle();
    String getAdSystem();
    String getCreativeAdId();
    String getCreativeId();
    boolean isSkippable();
}
