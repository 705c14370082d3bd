// Stand-in for the proprietary OSMP player SDK's event listener (com.telvinex.OSMPPlayer.VOCommonPlayerListener):
// only the callbacks and event ids the project uses.
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerListener {
    enum VO_OSMP_CB_EVENT_ID {
        VO_OSMP_SRC_CB_OPEN_FINISHED, VO_OSMP_CB_VIDEO_RENDER_START, VO_OSMP_CB_AUDIO_RENDER_START,
        VO_OSMP_CB_VIDEO_START_BUFFER, VO_OSMP_CB_VIDEO_STOP_BUFFER, VO_OSMP_CB_PLAY_COMPLETE,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR
    }

    enum VO_OSMP_CB_SYNC_EVENT_ID { }

    VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object pValue);

    VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID, int nParam1, int nParam2, Object pValue);
}
