package com.telvovia.api.data;

import java.io.Serializable;

/**
 * Report of on-demand asset playback. The serialVersionUID is fixed for serialized compatibility.
 */
public class ViewingUpdate implements Serializable {
    public static final String STATE_PLAYING = "playing";
    public static final String STATE_STOPPED = "stopped";
    public static final String ASSET_TYPE_MOVIE = "movie";
    public static final String ASSET_TYPE_TRAILER = "trailer";
    private static final long serialVersionUID = -5914123980068285579L;
    private String state;
    private String deviceId;
    private String viewingUuid;
    private int assetId;
    private String assetType;

    /**
     * @param state       Use 'playing' or 'stopped' or the constants STATE_*
     * @param deviceId    Device UUID.
     * @param viewingUuid The UUID of this viewing.
     * @param assetId     The ID on the asset being watched.
     * @param assetType   Use 'movie' or 'trailer'
     */
    public ViewingUpdate(String state, String deviceId, String viewingUuid, int assetId, String assetType) {
        this.state = state;
        this.deviceId = deviceId;
        this.viewingUuid = viewingUuid;
        this.assetId = assetId;
        this.assetType = assetType;
    }

    /**
     * Getters only, so the values set at construction stay fixed.
     */
    public String getState() {
        return state;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getViewingUuid() {
        return viewingUuid;
    }

    public int getAssetId() {
        return assetId;
    }

    public String getAssetType() {
        return assetType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ViewingUpdate{");
        sb.append("state='").append(state).append('\'');
        sb.append(", deviceId='").append(deviceId).append('\'');
        sb.append(", viewingUuid='").append(viewingUuid).append('\'');
        sb.append(", assetId=").append(assetId);
        sb.append(", assetType='").append(assetType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
