/*
 * Fetches the compendium item list for a site on the IntentService worker thread and posts a
 * CompendiumItemsResult on the default EventBus. onHandleIntent handles only the
 * ACTION_FETCH_COMPENDIUM action and ignores a null intent or any other action.
 * handleFetchCompendium builds a new HTTP client and Retrofit instance from the HOST and PORT
 * extras on every request, so nothing is cached between intents.
 */
package com.telvovia.api.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.telvovia.api.data.CompendiumItem;
import com.telvovia.api.event.server.CompendiumItemsResult;
import com.telvovia.util.OkHttpUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Async Service for fetching Compendium
 */
public class CompendiumService extends IntentService {

    private EventBus mBus;

    public CompendiumService() {
        super("CompendiumService");
        mBus = EventBus.getDefault();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("ACTION_FETCH_COMPENDIUM".equals(action)) {
                handleFetchCompendium(intent.getExtras());
            }
        }
    }


    private void handleFetchCompendium(Bundle extras) {
        String host = extras.getString("HOST");
        // A missing PORT or SITE_ID extra reads as 0.
        int port = extras.getInt("PORT");
        int siteID = extras.getInt("SITE_ID");


        OkHttpClient client = OkHttpUtils.createClient(this, host);

        String baseUrl = (port == 443 ? "https://" : "http://") + host + ":" + port + "/";

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(client);
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit r = builder.build();

        OnDemandRestService service = r.create(OnDemandRestService.class);


        CompendiumItemsResult result;
        try {
            Call<List<CompendiumItem>> call = service.fetchCompendiumItems(siteID);
            Response<List<CompendiumItem>> response = call.execute();
            if(response.isSuccessful()){
                // The ETag header is passed along with the items; it is null when the server sends
                // none.
                String hdrEtag = response.headers().get("ETag");
                result = new CompendiumItemsResult(response.body(), true, hdrEtag);
            }else {
                // A non-success status and an IOException produce the same result, with no items,
                // a false flag and no ETag, so subscribers cannot tell the two apart.
                result = new CompendiumItemsResult(null,false, null);
            }
        } catch (IOException e) {
            result = new CompendiumItemsResult(null, false, null);
        }
        mBus.post(result);

    }
}
