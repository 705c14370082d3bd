/*
 * Serializable report pairing a state string with a compendium item id, a device id and a uuid.
 * All four are set once in the constructor, and there are no setters, so they are only read
 * afterwards.
 */
package com.telvovia.api.data;

import java.io.Serializable;

public class CompendiumItemViewingUpdate implements Serializable {

    private static final long serialVersionUID = -596662767412560993L;

    /**
     * Expected values for state. The constructor does not check its argument against them.
     */
    public static final String STATE_VIEWING = "viewing";
    public static final String STATE_STOPPED = "stopped";

    private String state;
    private int compendiumItemId;
    private String deviceId;
    private String uuid;

    public CompendiumItemViewingUpdate(String state, int compendiumItemId, String deviceId, String uuid) {
        this.state = state;
        this.deviceId = deviceId;
        this.uuid = uuid;
        this.compendiumItemId = compendiumItemId;
    }

    public String getState() {
        return state;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the uuid field under the name getViewingUuid, so bean-style tools that derive names
     * from getters see a property called viewingUuid.
     */
    public String getViewingUuid() {
        return uuid;
    }

    public int getCompendiumItemId() { return compendiumItemId; }

    @Override
    public String toString() {
        return "CompendiumItemViewingUpdate{" +
                "state='" + state + '\'' +
                ", compendiumItemId=" + compendiumItemId +
                ", deviceId='" + deviceId + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
