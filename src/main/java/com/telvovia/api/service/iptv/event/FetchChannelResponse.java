/*
 * Event posted on the EventBus with the outcome of an IPTV channel fetch: a success flag, the
 * parsed body or null, and a json string that IPTVChannelIntentService always passes as null. Its
 * fields have package access only.
 */
package com.telvovia.api.service.iptv.event;

import com.telvovia.api.data.iptv.IPTvChannelResponse;

public class FetchChannelResponse {

    String json;
    boolean success;
    IPTvChannelResponse response;

    public FetchChannelResponse(boolean success, IPTvChannelResponse body, String json) {
        this.success = success;
        this.response = body;
        this.json = json;
    }

    @Override
    public String toString() {
        return "FetchChannelResponse{" +
                "json='" + json + '\'' +
                ", success=" + success +
                ", response=" + response +
                '}';
    }
}
