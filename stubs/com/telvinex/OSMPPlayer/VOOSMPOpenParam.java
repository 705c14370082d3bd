// Stand-in for the proprietary OSMP player SDK's open parameters (com.telvinex.OSMPPlayer.VOOSMPOpenParam).
package com.telvinex.OSMPPlayer;

public class VOOSMPOpenParam {
    private int decoderType;

    public void setDecoderType(int decoderType) { this.decoderType = decoderType; }
}
