@file:JvmName("LocalApiKt")

package com.telvovia.api.local

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Local server api reporting how much of a stream is cached
 *
 */
interface LocalApi {

    /**
     * The leading slash resolves the path from the host root.
     */
    @GET("/api/local/cache")
    fun cacheStatus(@Query("stream") stream: String): Call<CacheResponse>

}

/**
 * One shared instance, so every caller shares its current host and port.
 */
val LocalCacheApi: LocalCache = LocalCache()
