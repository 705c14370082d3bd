/*
 * Holds on/off switches for site features and supports Java serialization. Only compendium,
 * demoSite and wirelessWatchdog have setters. Every other flag keeps its default of false unless
 * it is filled by deserialization or reflection. doNotPlayUncached is stored the opposite way to
 * how callers ask for it: playUncachedAllowed returns its inverse.
 */
package com.telvovia.api.data;

import java.io.Serializable;

public class Features implements Serializable {

    private boolean compendium;
    private boolean demoSite;
    private boolean compendiumChannel;
    private boolean myFamily;
    private boolean myCommunity;
    private boolean wirelessWatchdog;
    /**
     * When set, un-cached (@{code not available for download}) media should not be played.
     */
    private boolean doNotPlayUncached = false;

    private boolean restrictChannelAccess;
    private boolean restrictApplicationAccess;
    private boolean disableRFTuning;


    /**
     * Keeps serialized Features readable after field changes. Altering it makes previously
     * serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -6290546128650523664L;

    public boolean isCompendium() {
        return compendium;
    }

    public void setCompendium(boolean compendium) {
        this.compendium = compendium;
    }

    public boolean isDemoSite() {
        return demoSite;
    }

    public void setDemoSite(boolean demoSite) {
        this.demoSite = demoSite;
    }

    public boolean hasCompendiumChannel() {
        return compendiumChannel;
    }

    public boolean isMyFamily() {
        return myFamily;
    }


    public boolean isMyCommunity(){
        return  myCommunity;
    }

    public boolean isWirelessWatchdog() {
        return wirelessWatchdog;
    }

    public void setWirelessWatchdog(boolean is_wireless_watchdog){
       wirelessWatchdog=is_wireless_watchdog;
    }

    /**
     * Returns true if playing un-cached (@{code not available for download}) media should be allowed.
     */
    public boolean playUncachedAllowed() {
        // With the default of false this returns true, so uncached playback is allowed unless the
        // flag was set.
        return !doNotPlayUncached;
    }

    public boolean isRestrictChannelAccess() {
        return restrictChannelAccess;
    }

    public boolean isRestrictApplicationAccess() {
        return restrictApplicationAccess;
    }

    public boolean isDisableRfTuning() {
        return disableRFTuning;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Features{");
        sb.append("compendium=").append(compendium);
        sb.append(", demoSite=").append(demoSite);
        sb.append(", compendiumChannel=").append(compendiumChannel);
        sb.append(", myFamily=").append(myFamily);
        sb.append(", myCommunity=").append(myCommunity);
        sb.append(", wirelessWatchdog=").append(wirelessWatchdog);
        sb.append(", doNotPlayUncached=").append(doNotPlayUncached);
        // Prints both the raw doNotPlayUncached and the derived playUncachedAllowed, which always
        // show opposite values. compendiumChannel appears twice, once directly and once through
        // its accessor.
        sb.append(", hasCompendiumChannel=").append(hasCompendiumChannel());
        sb.append(", playUncachedAllowed=").append(playUncachedAllowed());
        sb.append(", restrictChannelAccess=").append(restrictChannelAccess);
        sb.append(", restrictApplicationAccess=").append(restrictApplicationAccess);
        sb.append(", disableRFTuning=").append(disableRFTuning);
        sb.append('}');
        return sb.toString();
    }
}
