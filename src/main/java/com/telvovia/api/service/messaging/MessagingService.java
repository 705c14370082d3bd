/*
 * Runs the device messaging calls (register a push token, fetch messages, dismiss one message)
 * against a host and port carried in each Intent, and reports outcomes on the default EventBus.
 * onHandleIntent reads the endpoint and rebuilds the cached MessagingRestService only when the
 * host or port differs from the previous intent. It then dispatches on the action to one handler.
 * Each handler reads its ids from the extras, enqueues its call and posts a RegisterResult,
 * FetchResult or DismissResponse from the callback. The handlers use mRestService, so
 * configService must run first; because mHost starts null, the first intent always triggers it.
 */
package com.telvovia.api.service.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.telvovia.api.data.messaging.DismissResponse;
import com.telvovia.api.data.messaging.Message;
import com.telvovia.api.data.messaging.RegisterResponse;
import com.telvovia.api.service.messaging.event.FetchResult;
import com.telvovia.api.service.messaging.event.RegisterResult;
import com.telvovia.util.OkHttpUtils;

import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Handles the messaging register, fetch and dismiss actions.
 */
public class MessagingService extends IntentService {
    /**
     * Reused across intents while the host and port stay the same. IntentService handles intents
     * one at a time on a single worker thread, so onHandleIntent never rebuilds this while another
     * intent is being handled.
     */
    private MessagingRestService mRestService;
    private EventBus mBus = EventBus.getDefault();
    /**
     * The endpoint that mRestService was last built for. Each new intent is compared against it.
     */
    private String mHost;
    private int mPort;

    public MessagingService() {
        super("MessagingService");

    }

    private void configService(String host, int port) {
        mHost = host;
        mPort = port;

        OkHttpClient client = OkHttpUtils.createClient(
                this,
                host);

        String url = ((port == 443) ? "https://" : "http://");
        url += host + ":" + port + "/";

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(client);
        builder.baseUrl(url);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();


        mRestService = retrofit.create(MessagingRestService.class);

    }


    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        String host = extras.getString("com.telvovia.messaging.HOST_EXTRA");
        int port = extras.getInt("com.telvovia.messaging.PORT_EXTRA", -1);

        // Rebuilds only when something changed. A second intent with the same host and port reuses
        // the client, while the same host with a new port takes the else branch and rebuilds.
        if (mHost == null || (!mHost.equals(host))) {
            configService(host, port);
        } else if (mPort != port) {
            configService(host, port);
        }

        switch (intent.getAction()) {
            case "com.telvovia.messaging.REGISTER": {
                handleRegisterAction(extras);
                break;
            }
            case "com.telvovia.messaging.FETCH": {
                handleFetchAction(extras);
                break;
            }
            case "com.telvovia.messaging.DISMISS": {
                handleDismissAction(extras);
                break;
            }
            // An unknown action throws on the worker thread, and no event is posted for it.
            default:
                throw new IllegalArgumentException("Unknown Action: " + intent.getAction());
        }

    }


    private void handleRegisterAction(Bundle extras) {
        String id = extras.getString("com.telvovia.messaging.ID_EXTRA");
        // The push token is read from the FB_EXTRA key and sent as the form field named token.
        String token = extras.getString("com.telvovia.messaging.FB_EXTRA");

        Call<RegisterResponse> call = mRestService.register(id, token);

        call.enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                if (response.isSuccessful()) {
                    // hasMessages is copied from the server's RegisterResponse body.
                    RegisterResult registerResult = new RegisterResult(true, response.body().hasMessages());
                    mBus.post(registerResult);
                } else {
                    // Failures report hasMessages as false, so that flag means something only when
                    // success is true.
                    mBus.post(new RegisterResult(false, false));
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                RegisterResult registerResult = new RegisterResult(false, false);
                mBus.post(registerResult);
            }
        });
    }

    private void handleFetchAction(Bundle extras) {
        String id = extras.getString("com.telvovia.messaging.ID_EXTRA");
        Call<List<Message>> call = mRestService.fetchMessages(id);
        call.enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if (response.isSuccessful()) {
                    FetchResult fetchResult = new FetchResult(true, response.body());
                    mBus.post(fetchResult);
                } else {
                    // Failed fetches carry an empty list instead of null, so subscribers can
                    // iterate messages on this path without a null check.
                    mBus.post(new FetchResult(false, Collections.EMPTY_LIST));
                }
            }

            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                FetchResult fetchResult = new FetchResult(false, Collections.EMPTY_LIST);
                mBus.post(fetchResult);
            }
        });

    }


    private void handleDismissAction(Bundle extras) {
        String id = extras.getString("com.telvovia.messaging.ID_EXTRA");
        // A missing message id stays null and is still passed to dismissMessage.
        String messageId = extras.getString("com.telvovia.messaging.MESSAGE_ID_EXTRA", null);

        Call<DismissResponse> call = mRestService.dismissMessage(id, messageId);

        call.enqueue(new Callback<DismissResponse>() {
            @Override
            public void onResponse(Call<DismissResponse> call, Response<DismissResponse> response) {
                if (response.isSuccessful()) {
                    // The server's DismissResponse body is not forwarded. A new DismissResponse
                    // holding only the success flag is posted as the event.
                    DismissResponse result = new DismissResponse(true);
                    mBus.post(result);
                } else {
                    mBus.post(new DismissResponse(false));
                }
            }

            @Override
            public void onFailure(Call<DismissResponse> call, Throwable t) {
                DismissResponse result = new DismissResponse(false);
                mBus.post(result);
            }
        });
    }
}
