// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3, not served here): only what
// com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor calls.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {
    StreamManager getStreamManager();
}
