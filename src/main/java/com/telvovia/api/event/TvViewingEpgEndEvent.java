/*
 * A value object holding one channel id, fixed at construction, with a toString for logging.
 */
package com.telvovia.api.event;

public class TvViewingEpgEndEvent {

    private final int channelId;

    public TvViewingEpgEndEvent(int channelId) {
        this.channelId = channelId;
    }

    @Override
    public String toString() {
        return "TvViewingEpgEndEvent{" +
                "channelId=" + channelId +
                '}';
    }
}
