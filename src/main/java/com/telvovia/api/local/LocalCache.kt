package com.telvovia.api.local

import android.content.ContentValues.TAG
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.telvovia.util.OkHttpUtils
import java.io.IOException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The main logic of the Local Cache Service
 *
 * This is how we are able to know how much of a particular stream is currently downloaded locally
 *
 * Port 443 uses https
 *
 * All other ports assume http
 *
 */
class LocalCache {

    /**
     * These start values won't match a real host and port, so the first call builds cacheService
     * before it is read.
     */
    private var host = ""

    private var port = -1

    private lateinit var cacheService: LocalApi

    /**
     * (Re)creates the service for the given host and port
     */
    private fun init(context: Context, host: String, port: Int) {
        this.host = host
        this.port = port

        val scheme =
            if (port == 443) "https://" else "http://"

        val api = StringBuilder()
        api.append(scheme).append(host).append(":").append(port).append("/")

        val builder = Retrofit.Builder()
        builder.client(OkHttpUtils.createClient(context, host))
        builder.baseUrl(api.toString())
        builder.addConverterFactory(GsonConverterFactory.create())
        val retrofit = builder.build()
        cacheService = retrofit.create(LocalApi::class.java)
    }


    /**
     * NOTES:   Must be called on a non-UI Thread
     *          Will return null if the request fails or is not successful
     *
     *
     */
    @WorkerThread
    fun getCacheAmountForStream(context: Context, stream: String, host: String, port: Int) : CacheResponse? {
        // The service is rebuilt only when the host or port changes.
        if(host != this.host || port != this.port)
        {
            init(context, host, port)
        }

        try {
            // execute() blocks until the response arrives, which is why this must run off the UI
            // thread.
            val response = cacheService.cacheStatus(stream).execute()

            //This function is blocking, so the body or null is returned directly
            if(response.isSuccessful) {
                // Can also be null when a successful response has no body.
                return response.body()
            }
            else {
                return null
            }
        }
        catch(exception: IOException) {
            Log.e(TAG, "Exception Contacting Server: $host:$port", exception)
            return null
        }
    }
}
