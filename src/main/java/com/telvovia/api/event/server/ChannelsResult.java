/*
 * Wraps a ChannelResponse as an event object; toString prints it under the ChannelResponse label.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.ChannelResponse;

public class ChannelsResult {
    ChannelResponse response;

    public ChannelsResult(ChannelResponse response) {
        this.response = response;
    }

    public ChannelResponse getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "ChannelResponse{" + response + '}';
    }
}
