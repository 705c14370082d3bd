/*
 * Fetches the IPTV channel list of one site from a host named in the starting Intent and posts the
 * outcome to the default EventBus. onHandleIntent checks that the host and port extras are
 * present, then hands the action FETCH_CHANNELS to doFetchChannels. doFetchChannels builds a new
 * Retrofit client for that host, calls IPTVChannelRestService.fetchChannels and enqueues the call.
 * The callback turns each outcome into a FetchChannelResponse, so subscribers learn of success or
 * failure only through the bus. No connection state is kept between intents.
 */
package com.telvovia.api.service.iptv;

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

    private EventBus mBus = EventBus.getDefault();

    public IPTVChannelIntentService() {
        super("IPTVChannelIntentService");
    }

    private IPTVChannelRestService createService(String host, int port) {
        OkHttpClient client = OkHttpUtils.createClient(
                this,
                host);

        // The scheme depends on the port alone: 443 means https and any other port means plain
        // http. The trailing slash added next matters because Retrofit rejects a base URL that
        // does not end in one.
        String url = ((port == 443) ? "https://" : "http://");
        url += host + ":" + port + "/";

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(client);
        builder.baseUrl(url);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();


        return retrofit.create(IPTVChannelRestService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        final String host = intent.getStringExtra("com.telvovia.messaging.HOST_EXTRA");
        // -1 marks a missing port extra, which the check below treats like a missing host.
        final int port = intent.getIntExtra("com.telvovia.messaging.PORT_EXTRA", -1);
        if (host == null || port == -1) { // can't do anything without one of these.
            Log.e("IPTVChannelIntentSrv", "onHandleIntent: No Host or Port in Intent");
            return;
        }

        // Any other action, or no action at all, is ignored without a log entry.
        if (action != null && action.equals("FETCH_CHANNELS")) {
            doFetchChannels(intent.getExtras(), host, port);
        }

    }

    private void doFetchChannels(Bundle extras, String host, int port) {
        Log.d("IPTVChannelIntentSrv", "doFetchChannels() called with: extras = [" + extras + "], host = [" + host + "], port = [" + port + "]");
        // extras cannot be null here because the host extra was read from it. SITE_ID fills the
        // {id} path segment. Without it the method throws on the worker thread instead of posting
        // a failure event.
        String siteId = extras.getString("SITE_ID");
        if (siteId == null) {
            throw new IllegalArgumentException("No SiteId Extra");
        }
        IPTVChannelRestService service = createService(host, port);
        Call<IPTvChannelResponse> fetchCall = service.fetchChannels(siteId);

        // enqueue returns at once, so onHandleIntent finishes before the reply arrives. The result
        // reaches subscribers only through this callback.
        fetchCall.enqueue(new Callback<IPTvChannelResponse>() {
            @Override
            public void onResponse(Call<IPTvChannelResponse> call, Response<IPTvChannelResponse> response) {
                Log.d("IPTVChannelIntentSrv", "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                if (response.isSuccessful()) {
                    // The json slot is always null from this service.
                    mBus.post(new FetchChannelResponse(true, response.body(), null));
                } else {
                    // HTTP errors and network failures both post the same false event with no
                    // body, so subscribers cannot tell them apart.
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
