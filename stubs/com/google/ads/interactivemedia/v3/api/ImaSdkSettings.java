// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3, not served here): only what
// com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor calls.
package com.google.ads.interactivemedia.v3.api;

public interface ImaSdkSettings {
    void setPlayerType(String playerType);
    void setDebugMode(boolean debugMode);
    String getPlayerType();
    boolean isDebugMode();
}
