package com.telvovia.api.event;

import androidx.annotation.Nullable;

/**
 * Result of a logo lookup for a named channel: a found flag, reported by success(), and a URL that
 * may be null.
 */
public class LogoUrlResult {

    private boolean mFound;
    private String logoUrl;
    private String channelName;

    /**
     * The found flag is stored as passed and is not derived from whether the url is null.
     */
    public LogoUrlResult(String channelName, boolean found, @Nullable String url) {
        this.mFound = found;
        this.logoUrl = url;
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
