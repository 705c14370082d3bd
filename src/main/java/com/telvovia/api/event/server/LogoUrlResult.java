/*
 * Answer to a logo lookup for a named channel: whether a logo was found and, if so, its URL.
 */
package com.telvovia.api.event.server;

import androidx.annotation.Nullable;

public class LogoUrlResult {

    private boolean mFound;
    private String logoUrl;
    private String channelName;

    /**
     * logoUrl may be null, as the annotation marks; success() reports mFound.
     */
    public LogoUrlResult(String channelName, boolean mFound, @Nullable String logoUrl) {
        this.mFound = mFound;
        this.logoUrl = logoUrl;
        this.channelName = channelName;
    }

    public boolean success() {
        return mFound;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getChannelName() {
        return channelName;
    }

}
