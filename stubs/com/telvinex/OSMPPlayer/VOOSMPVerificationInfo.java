// Stand-in for the proprietary OSMP player SDK's DRM verification info
// (com.telvinex.OSMPPlayer.VOOSMPVerificationInfo): it only carries what it is given.
package com.telvinex.OSMPPlayer;

public class VOOSMPVerificationInfo {
    private int dataFlag;
    private String verificationString;

    public void setDataFlag(int dataFlag) { this.dataFlag = dataFlag; }

    public void setVerificationString(String verificationString) { this.verificationString = verificationString; }
}
