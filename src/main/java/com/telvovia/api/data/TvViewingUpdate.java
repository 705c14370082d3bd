package com.telvovia.api.data;

import java.io.Serializable;

/**
 * Report of live TV viewing for one device. The serialVersionUID is fixed, so stored or sent
 * instances stay compatible.
 */
public class TvViewingUpdate implements Serializable {
    /**
     * State values are compared as plain strings. STATE_STOPPED has the same text as
     * ViewingUpdate.STATE_STOPPED.
     */
    public static final String STATE_VIEWING = "viewing";
    public static final String STATE_STOPPED = "stopped";
    private static final long serialVersionUID = -3688652771831622297L;

    private String state;
    private String deviceId;
    private String viewingUuid;
    private int channelId;
    private String contentStart;
    private String contentEnd;
    private String contentTitle;

    /**
     * @param state        one of the STATE_* constants
     * @param channelId    [<code>int</code>] the channel being watched.
     * @param deviceId     [<code>string</code>] the UUID of the device.
     * @param viewingUuid  [<code>string</code>] the UUID of this viewing.
     * @param contentStart start of the current EPG event
     * @param contentEnd   end of the current EPG event
     * @param contentTitle [<code>string</code>] title of the current EPG event
     */
    public TvViewingUpdate(String state, int channelId, String deviceId, String viewingUuid, String contentStart, String contentEnd, String contentTitle) {
        this.state = state;
        this.deviceId = deviceId;
        this.viewingUuid = viewingUuid;
        this.channelId = channelId;
        this.contentStart = contentStart;
        this.contentEnd = contentEnd;
        this.contentTitle = contentTitle;
    }

    /**
     * Getters only, so an update cannot change after construction, apart from access within this
     * package.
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

    public int getChannelId() {
        return channelId;
    }

    public String getContentStart() {
        return contentStart;
    }

    public String getContentEnd() {
        return contentEnd;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ViewingUpdate{");
        sb.append("state='").append(state).append('\'');
        sb.append(", channelId=").append(channelId);
        sb.append(", deviceId='").append(deviceId).append('\'');
        sb.append(", uuid='").append(viewingUuid).append('\'');
        sb.append(", contentStart='").append(contentStart).append('\'');
        sb.append(", contentEnd='").append(contentEnd).append('\'');
        sb.append(", contentTitle='").append(contentTitle).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
