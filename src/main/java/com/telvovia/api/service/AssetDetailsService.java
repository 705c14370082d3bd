/*
 * Fetches one asset's details from the on-demand REST server on the IntentService worker thread
 * and publishes the outcome on the default EventBus. Callers use startFetchAsset, which packs the
 * asset id, host, port and category group into an intent. onHandleIntent builds the REST client
 * lazily from the first host it sees. handleActionFetchAsset then runs a blocking call and posts
 * an AssetUpdate on success or an AssetUpdateFailure otherwise. The client in mRestService is kept
 * for as long as this service instance lives.
 */
package com.telvovia.api.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvovia.api.R;
import com.telvovia.api.data.Asset;
import com.telvovia.api.event.server.AssetUpdate;
import com.telvovia.api.event.server.AssetUpdateFailure;
import com.telvovia.api.service.mock.OnDemandRestServiceMock;
import com.telvovia.util.OkHttpUtils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.mock.BehaviorDelegate;
import retrofit2.mock.MockRetrofit;
import retrofit2.mock.NetworkBehavior;

public class AssetDetailsService extends IntentService {

    private static final String ACTION_FETCH_ASSET = "com.telvovia.api.service.fetchAsset";
    private static final String EXTRA_ASSET_ID = "com.telvovia.api.service.extra.assetId";
    private static final String EXTRA_CATEGORY_GROUP = "com.telvovia.api.service.extra.categoryGroup";
    private static final String EXTRA_HOST = "com.telvovia.api.service.extra.host";
    private static final String EXTRA_PORT = "com.telvovia.api.service.extra.port";

    private EventBus mBus;
    /**
     * Set once by init; stays null until an intent with a host arrives, and is then reused for
     * every later intent whatever host or port that intent carries.
     */
    private OnDemandRestService mRestService;

    public AssetDetailsService() {
        // The name labels the IntentService worker thread; results go to the process-wide default
        // bus, so any subscriber registered there receives them.
        super("OnDemandService");
        mBus = EventBus.getDefault();
    }

    /**
     * Starts this service to perform action Fetch Asset with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startFetchAsset(Context context, int assetId, String host, int port, String categoryGroup){
        Intent i = new Intent(context, AssetDetailsService.class);
        i.setAction(ACTION_FETCH_ASSET);
        i.putExtra(EXTRA_ASSET_ID, assetId);
        i.putExtra(EXTRA_HOST, host);
        i.putExtra(EXTRA_PORT, port);
        i.putExtra(EXTRA_CATEGORY_GROUP, categoryGroup);
        context.startService(i);

    }

    private void init(String host, int port){
        String scheme = (port == 443 ? "https://" : "http://");
        String baseUrl = scheme + host + ":" + port + "/";
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(OkHttpUtils.createClient(this, host));
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit r = builder.build();

        // When the useMock resource is true, OnDemandRestServiceMock answers through a
        // BehaviorDelegate built over the same Retrofit instance with default simulated network
        // behaviour, instead of calling the server.
        if(getResources().getBoolean(R.bool.useMock)){ // Use Mock Service
            NetworkBehavior behavior = NetworkBehavior.create();

            MockRetrofit.Builder b = new MockRetrofit.Builder(r);
            b.networkBehavior(behavior);
            MockRetrofit mockRetrofit = b.build();
            BehaviorDelegate<OnDemandRestService> delegate = mockRetrofit.create(OnDemandRestService.class);
            mRestService = new OnDemandRestServiceMock(getApplicationContext(), delegate);

        } else{
            mRestService = r.create(OnDemandRestService.class);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String host = intent.getStringExtra(EXTRA_HOST);
        // Without a port extra the request defaults to 80 and therefore to plain HTTP.
        int port = intent.getIntExtra(EXTRA_PORT, 80);

        // The client is only built when a host is present; an intent without a host is dropped
        // just below, before its action is read.
        if(mRestService == null && host != null){
            init(host, port);
        }

        if (host == null) {
            Log.d("AssetDetailsService", "onHandleIntent: Service Not Ready ( HOST Extra is null )");
            return;
        }

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        if(action == null || extras == null) {
            return;
        }

        switch (action) {
            case  ACTION_FETCH_ASSET:
                handleActionFetchAsset(extras);
                break;
            default:
                Log.d("AssetDetailsService", "onHandleIntent: Unhandled Action " + action);
        }
    }

    private void handleActionFetchAsset(Bundle assetExtras){

        // startFetchAsset always sets both required extras; an intent built some other way without
        // them throws here on the worker thread.
        if(!assetExtras.containsKey(EXTRA_ASSET_ID))
            throw new IllegalArgumentException("No Asset_ID extra in Intent");
        int assetId = assetExtras.getInt(EXTRA_ASSET_ID);
        Log.d("AssetDetailsService", "handleActionFetchAsset: AssetId=" + assetId);

        if(!assetExtras.containsKey(EXTRA_CATEGORY_GROUP))
            throw new IllegalArgumentException("No category gorup extra in Intent");
        String group = assetExtras.getString(EXTRA_CATEGORY_GROUP);


        // execute runs the request synchronously. The service handles one intent at a time on its
        // worker thread, so queued fetches complete in order.
        Call<Asset> call = mRestService.getAsset(assetId);

        try {
            Response<Asset> result = call.execute();
            if(result.isSuccessful()){
                Log.d("AssetDetailsService", "handleActionFetchAsset: Title=" + result.body().getTitle());
                // Post Result
                AssetUpdate u = new AssetUpdate();
                u.setAsset(result.body());
                u.setAssetId(assetId);
                u.setCategoryGroup(group);
                // The category group is attached only to the success event; failure events carry
                // just the asset id.
                mBus.post(u);

            } else{
                Log.w("AssetDetailsService", "handleActionFetchAsset: Failed - " + result.message());

                // Notify Bus of Failure
                AssetUpdateFailure f = new AssetUpdateFailure(result.message(), result.code());
                f.setAssetId(assetId);
                mBus.post(f);
            }
        } catch (Exception e) {
            Log.w("AssetDetailsService", "handleActionFetchAsset: ", e);
            // Notify Bus of Failure
            AssetUpdateFailure f = new AssetUpdateFailure(e);
            f.setAssetId(assetId);
            mBus.post(f);
        }
    }
}
