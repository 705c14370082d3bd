// Stand-in for the proprietary OSMP player SDK's analytics export listener
// (com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener).
package com.telvinex.OSMPPlayer;

public interface VOOSMPAnalyticsExportListener {
    void onVOAnalyticsEvent();
}
