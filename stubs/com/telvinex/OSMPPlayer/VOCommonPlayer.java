// Stand-in for the proprietary OSMP player SDK's player interface (com.telvinex.OSMPPlayer.VOCommonPlayer):
// only the members the project calls.
package com.telvinex.OSMPPlayer;

import android.graphics.Rect;
import android.view.SurfaceView;

public interface VOCommonPlayer {
    VOOSMPType.VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param);

    VOOSMPType.VO_OSMP_RETURN_CODE setView(SurfaceView view);

    VOOSMPType.VO_OSMP_RETURN_CODE setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE mode, Rect rect);

    VOOSMPType.VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    VOOSMPType.VO_OSMP_RETURN_CODE setLicenseContent(byte[] data);

    VOOSMPType.VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String libApiName);

    VOOSMPType.VO_OSMP_RETURN_CODE setDRMFilePath(String path);

    VOOSMPType.VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info);

    String getDRMUniqueIdentifier();

    VOOSMPType.VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag,
                                        VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam openParam);

    VOOSMPType.VO_OSMP_RETURN_CODE start();

    VOOSMPType.VO_OSMP_RETURN_CODE pause();

    VOOSMPType.VO_OSMP_RETURN_CODE stop();

    VOOSMPType.VO_OSMP_RETURN_CODE close();

    VOOSMPType.VO_OSMP_RETURN_CODE destroy();

    long setPosition(long msec);

    long getPosition();

    long getDuration();

    long getMaxPosition();

    long getUTCPosition();

    boolean isLiveStreaming();

    VOOSMPType.VO_OSMP_STATE getPlayerState();

    Object getParameter(int paramId);

    VOOSMPType.VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable);

    VOOSMPType.VO_OSMP_RETURN_CODE setAnalyticsVoExportListener(VOOSMPAnalyticsExportListener listener);

    String getAnalyticsVoExportPacket();
}
