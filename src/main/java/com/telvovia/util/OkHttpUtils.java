package com.telvovia.util;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The HTTP client that every REST client of the library is built on.
 */
public class OkHttpUtils {

    private static final int DEFAULT_TIMEOUT_SECONDS = 15;

    public static OkHttpClient createClient(Context context, String host) {
        return createClient(context, host, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * A client for the server at host with the given connect, read and write timeout.
     */
    public static OkHttpClient createClient(Context context, String host, int timeoutSeconds) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
    }
}
