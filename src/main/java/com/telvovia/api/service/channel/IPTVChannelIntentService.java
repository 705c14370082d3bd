/*
 * Fetches the IPTV channel list for a site from an incoming intent and publishes the outcome on
 * the default EventBus. onHandleIntent reads the host and port extras and, for the FETCH_CHANNELS
 * action, hands the extras to doFetchChannels. doFetchChannels builds a Retrofit client for that
 * host through createService and enqueues the channel request. Both callbacks turn the outcome
 * into a FetchChannelResponse, so subscribers get one event per started request whether it
 * succeeds, returns an error status or fails.
 */
package com.telvovia.api.service.channel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvovia.api.data.iptv.IPTvChannelResponse;
import com.telvovia.api.service.iptv.event.FetchChannelResponse;
import com.telvovia.util.OkHttpUtils;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class IPTVChannelIntentService extends IntentService {
    /**
     * Default bus, so any subscriber registered on EventBus.getDefault() receives the results.
     */
    private EventBus mBus;

    public IPTVChannelIntentService() {
        super("IPTVChannelIntentService");
        mBus = EventBus.getDefault();
    }

    /**
     * Port 443 selects https and any other port selects http. The base URL is the scheme, host, a
     * colon, the port and a trailing slash, and Retrofit needs that slash to resolve the relative
     * channel path.
     */
    private IPTVChannelRestService createService(String host, int port) {
        OkHttpClient okHttpClient = OkHttpUtils.createClient(this, host);

        String protocol;

        if (port == 443) {
            protocol = "https://";
        } else {
            protocol = "http://";
        }

        String baseUrl = protocol + host + ":" + port + "/";

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(okHttpClient);
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        return retrofit.create(IPTVChannelRestService.class);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        final String host = intent.getStringExtra("com.telvovia.messaging.HOST_EXTRA");
        // -1 is the absent default, so an explicit port of -1 is rejected just like a missing one.
        int port = intent.getIntExtra("com.telvovia.messaging.PORT_EXTRA", -1);

        if (host == null || port == -1) {
            throw new IllegalArgumentException("No Host or Port in Intent");
        }

        // Any other action is ignored without error.
        if (action.equals("FETCH_CHANNELS")) {
            Bundle extras = intent.getExtras();
            doFetchChannels(extras, host, port);
        }
    }

    private void doFetchChannels(Bundle extras, String host, int port) {
        Log.d("IPTVChannelIntentSrv", "doFetchChannels() called with: extras = [" + extras + "], host = [" + host + "], port = [" + port + "]");


        IPTVChannelRestService talker;
        // The site id fills the {id} segment of the channel endpoint.
        String siteId = extras.getString("SITE_ID");

        if (siteId == null) {
            throw new IllegalArgumentException("No SiteId Extra");
        }


        talker = createService(host, port);
        Call<IPTvChannelResponse> call = talker.fetchChannels(siteId);
        // enqueue returns at once, and the result arrives later in exactly one of the two
        // callbacks below.
        call.enqueue(new Callback<IPTvChannelResponse>() {
            @Override
            public void onResponse(Call<IPTvChannelResponse> call, Response<IPTvChannelResponse> response) {
                Log.d("IPTVChannelIntentSrv", "onResponse() called with: call = [" + call + "], response = [" + response + "]");

                if (response != null && response.isSuccessful()) {
                    mBus.post(new FetchChannelResponse(true, response.body(), null));
                } else {
                    // A false flag with a null body signals an HTTP error status. onFailure sends
                    // the same event for network or conversion failures.
                    mBus.post(new FetchChannelResponse(false, null, null));
                }
            }

            @Override
            public void onFailure(Call<IPTvChannelResponse> call, Throwable t) {
                Log.d("IPTVChannelIntentSrv", "onFailure() called with: call = [" + call + "], throwable = [" + t + "]");
                mBus.post(new FetchChannelResponse(false, null, null));
            }
        });
    }

}
