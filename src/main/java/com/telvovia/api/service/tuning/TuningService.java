/*
 * Runs tuning-data requests on the IntentService worker thread: the intent action picks get or
 * set, and the extras supply host, port, site id, carrier type, manufacturer and, for set, the
 * JSON config. Each request builds a new Retrofit client for TuningRestService and enqueues the
 * call, so the result arrives asynchronously after onHandleIntent has returned. Outcomes go to the
 * default EventBus as GetTuningResponse or SetTuningDataResponse, with success false on HTTP
 * errors, unreadable bodies or transport failures.
 */
package com.telvovia.api.service.tuning;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvovia.api.service.tuning.event.GetTuningResponse;
import com.telvovia.api.service.tuning.event.SetTuningDataResponse;
import com.telvovia.util.OkHttpUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TuningService extends IntentService {

    /**
     * Results reach callers only through this bus; nothing is returned to whoever started the
     * service.
     */
    EventBus bus =  EventBus.getDefault();

    public TuningService() {
        super("TuningService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras;
        if (intent != null) {
            // The action must be set; any action other than the two names falls through and does
            // nothing.
            switch(intent.getAction()){
                case "SetTuningConfig":
                    extras = intent.getExtras();
                    doSetConfig(extras);
                    break;
                case "GetTuningConfig":
                    extras = intent.getExtras();
                    doGetConfig(extras);
                    break;
                default:
                    break;
            }
        }
    }

    private void doSetConfig(Bundle extras) {

        String host = extras.getString("host");
        int port = extras.getInt("port");
        String siteID = extras.getString("siteID");
        String carrierType = extras.getString("type");
        String spawManufacturer = extras.getString("manufacturer");
        String json = extras.getString("config");

        // The config string is sent unchanged as the request body with an application/json content
        // type.
        createService(host, port).setTuningData(siteID, carrierType, spawManufacturer, RequestBody.create(MediaType.parse("application/json"), json)).enqueue(new Callback<ReturnValue>() {

            @Override
            public void onResponse(Call<ReturnValue> call, final Response<ReturnValue> response) {
                if(response.isSuccessful()) {
                    ReturnValue rv =  response.body();
                    // Success needs both a 2xx status and a parsed body whose status is true; a
                    // reply without a status field leaves it false and counts as failure.
                    if(rv != null && rv.status){
                        Log.d("TuningService", "onResponse: Success");
                        bus.post(new SetTuningDataResponse(true));
                    }else{
                        Log.d("TuningService", "onResponse: Call returned failed");
                        bus.post(new SetTuningDataResponse(false));
                    }
                }else {
                    Log.d("TuningService", "onResponse: Failed " + response.code());
                    bus.post(new SetTuningDataResponse(false));
                }
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                Log.d("TuningService", "onFailure: Failed: " + t.toString());
                bus.post(new SetTuningDataResponse(false));
            }
        });
    }

    private void doGetConfig(Bundle extras) {

        String host = extras.getString("host");
        int port = extras.getInt("port");
        String siteID = extras.getString("siteID");
        String carrierType = extras.getString("type");
        String spawManufacturer = extras.getString("manufacturer");

        createService(host, port).getTuningData(siteID, carrierType, spawManufacturer).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                GetTuningResponse tr;
                try {
                    if (response.isSuccessful()) {
                        if (response.body() != null ) {
                            // Logging the body object does not read it, so string() below can
                            // still get the content.
                            Log.d("TuningService", "onResponse: " + String.valueOf(response.body()));
                            // The ETag header is passed on as the hash and is null when the server
                            // sends none.
                            String hash = response.headers().get("ETag");
                            // string() reads the whole body once; an IOException while reading is
                            // caught below and posted as a failure.
                            tr = new GetTuningResponse(true, response.body().string(), hash);
                        } else {
                            Log.d("TuningService", "onResponse: Call returned failed");
                            tr = new GetTuningResponse( false);
                        }
                    } else {
                        Log.d("TuningService", "onResponse: Failed " + response.code());
                        tr = new GetTuningResponse(false);
                    }
                    bus.post(tr);
                } catch (IOException e) {
                    bus.post(new GetTuningResponse(false));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("TuningService", "onFailure: Failed: " + t.toString());
                bus.post(new GetTuningResponse(false));
            }
        });
    }
    /**
     * Gson fills status from the JSON reply to the set call.
     */
    class ReturnValue {

        boolean status;
    }

    private TuningRestService createService(String host, int port) {
        Retrofit.Builder builder = new Retrofit.Builder();
        OkHttpClient client = OkHttpUtils.createClient(this, host, 30);
        StringBuilder baseUrl = new StringBuilder((port == 443 ? "https://" : "http://")).append(host).append(":").append(port).append("/");
        builder.client(client);
        builder.baseUrl(baseUrl.toString());
        builder.addConverterFactory(GsonConverterFactory.create());
        // The Gson converter only matters for ReturnValue; the get call keeps the raw
        // ResponseBody.
        return builder.build().create(TuningRestService.class);
    }
}
