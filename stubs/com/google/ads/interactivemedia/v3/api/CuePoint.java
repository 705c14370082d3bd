// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3, not served here): only what
// com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor calls.
package com.google.ads.interactivemedia.v3.api;

/** An ad break in the stream; times in seconds. */
public interface CuePoint {
    double getStartTime();
    double getEndTime();
    boolean isPlayed();
}
