package com.telvovia.util;

import com.telvovia.api.ODServiceManager;
import com.telvovia.api.data.Streamer;

/**
 * Image URLs for Glide.
 */
public class CacheUtils {

    /**
     * An absolute URL is used as it is. A path (e.g. "images/cover.jpg") is fetched from the
     * current streamer, which caches the site's media.
     */
    public static String cacheUrl(String url) {
        if (url == null || url.isEmpty() || url.contains("://")) {
            return url;
        }
        return Streamer.toURL(ODServiceManager.instance().getCurrentStreamer(), url);
    }
}
