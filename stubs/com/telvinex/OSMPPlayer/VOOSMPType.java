// Stand-in for the proprietary OSMP player SDK's type holder (com.telvinex.OSMPPlayer.VOOSMPType):
// only the nested enums and constants the project uses.
package com.telvinex.OSMPPlayer;

public class VOOSMPType {
    public enum VO_OSMP_RETURN_CODE { VO_OSMP_ERR_NONE, VO_OSMP_ERR_STATUS, VO_OSMP_ERR_UNKNOWN }

    public enum VO_OSMP_PLAYER_ENGINE { VO_OSMP_VOME2_PLAYER }

    public enum VO_OSMP_SRC_FLAG { VO_OSMP_FLAG_SRC_OPEN_ASYNC }

    public enum VO_OSMP_SRC_FORMAT { VO_OSMP_SRC_AUTO_DETECT }

    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW(0x1), VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED(0x4), VO_OSMP_DEC_AUDIO_MEDIACODEC(0x10000);

        private final int value;

        VO_OSMP_DECODER_TYPE(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    public enum VO_OSMP_ZOOM_MODE { VO_OSMP_ZOOM_MAX }

    public enum VO_OSMP_STATE { VO_OSMP_STATE_STOPPED, VO_OSMP_STATE_PLAYING, VO_OSMP_STATE_PAUSED, VO_OSMP_STATE_UNINITIALIZE }
}
