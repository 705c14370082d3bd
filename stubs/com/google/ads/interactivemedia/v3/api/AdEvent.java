// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3, not served here): only what
// com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor calls.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    enum AdEventType { AD_PROGRESS, STARTED, CUEPOINTS_CHANGED, COMPLETED, AD_BREAK_ENDED, CLICKED }

    AdEventType getType();

    Ad getAd();

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
