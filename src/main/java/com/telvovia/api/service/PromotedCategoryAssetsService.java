/*
 * Fetches the assets of one category within a promoted category and reports the outcome on the
 * default EventBus. The static starter packs ids, group, host and port into an intent.
 * onHandleIntent then runs on the IntentService worker thread and builds the REST client on the
 * first intent it sees. It dispatches on the action to a handler that makes a blocking call and
 * posts either PromotedCategoryAssetsResult or PromotedCategoryAssetsFailure. Because the client
 * is kept in a field, later intents reuse the first intent's host and port for as long as this
 * service instance lives.
 */
package com.telvovia.api.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvovia.api.R;
import com.telvovia.api.data.Asset;
import com.telvovia.api.event.server.PromotedCategoryAssetsFailure;
import com.telvovia.api.event.server.PromotedCategoryAssetsResult;
import com.telvovia.api.service.mock.OnDemandRestServiceMock;
import com.telvovia.util.OkHttpUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.mock.BehaviorDelegate;
import retrofit2.mock.MockRetrofit;
import retrofit2.mock.NetworkBehavior;

@SuppressWarnings("unused")
public class PromotedCategoryAssetsService extends IntentService {
    private static final String ACTION_FETCH_PROMOTED_CATEGORY_ASSETS = "com.telvovia.api.service.fetchPromotedCategoryAssets";

    private static final String EXTRA_SITE_ID = "com.telvovia.api.service.extra.siteId";
    private static final String EXTRA_CATEGORY_ID = "com.telvovia.api.service.extra.categoryId";
    private static final String EXTRA_CATEGORY_GROUP = "com.telvovia.api.service.extra.categoryGroup";
    private static final String EXTRA_PROMOTED_ID = "com.telvovia.api.service.extra.promotedId";
    private static final String EXTRA_HOST = "com.telvovia.api.service.extra.host";
    private static final String EXTRA_PORT = "com.telvovia.api.service.extra.port";
    private EventBus mBus = EventBus.getDefault();
    /**
     * Null until init runs; after that it is reused, whether it is the real Retrofit client or the
     * mock.
     */
    private OnDemandRestService mRestService;

    public PromotedCategoryAssetsService() {
        // The name only labels the IntentService worker thread.
        super("OnDemandService");

    }
    public static void startFetchPromotedCategoriyAssets(Context context, int siteId, String categoryGroup, int promotedId, int categoryId, String host, int port) {
        Log.d("PromotedCategoryAssetsS", "startFetchPromotedCategoriyAssets:");

        Intent intent = new Intent(context, PromotedCategoryAssetsService.class);
        intent.setAction(ACTION_FETCH_PROMOTED_CATEGORY_ASSETS);
        intent.putExtra(EXTRA_CATEGORY_GROUP, categoryGroup);
        intent.putExtra(EXTRA_SITE_ID, siteId);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_PORT, port);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(EXTRA_PROMOTED_ID, promotedId);
        context.startService(intent);
    }

    private void init(String host, int port) {
        boolean ssl = port == 443;
        StringBuilder sb = new StringBuilder();
        sb.append(ssl?"https://":"http://");
        sb.append(host);
        sb.append(":");
        sb.append(port);
        sb.append("/");

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(OkHttpUtils.createClient(this, host));
        builder.baseUrl(sb.toString());
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        // When the useMock resource is true, calls go to OnDemandRestServiceMock through a
        // BehaviorDelegate, and the default NetworkBehavior adds simulated delay and occasional
        // failures. The real Retrofit instance still supplies the base URL and converter.
        boolean useMock = getResources().getBoolean(R.bool.useMock);
        if (useMock) {
            NetworkBehavior behavior = NetworkBehavior.create();
            MockRetrofit.Builder mockBuilder = new MockRetrofit.Builder(retrofit);
            mockBuilder.networkBehavior(behavior);
            MockRetrofit mockRetrofit = mockBuilder.build();
            BehaviorDelegate<OnDemandRestService> delegate = mockRetrofit.create(OnDemandRestService.class);

            mRestService = new OnDemandRestServiceMock(getApplicationContext(), delegate);
        } else {
            mRestService = retrofit.create(OnDemandRestService.class);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("PromotedCategoryAssetsS", "onHandleIntent:");
        String host = intent.getStringExtra(EXTRA_HOST);
        // A missing port extra falls back to 80, which yields an http base URL.
        int port = intent.getIntExtra(EXTRA_PORT, 80);
        if (mRestService == null) {
            init(host, port);
        }

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        final Bundle data = intent.getExtras();
        switch (action) {
            case ACTION_FETCH_PROMOTED_CATEGORY_ASSETS:
                handleActionFetchPromotedCategoryAssets(data);
                break;
            default:
                Log.d("PromotedCategoryAssetsS", "onHandleIntent: Unhandled Action " + action);
        }
    }


    private void handleActionFetchPromotedCategoryAssets(Bundle data) {
        // Only the promoted id is required, and an absent categoryId or siteId reads as 0. The
        // exception thrown here is outside the try below, so it leaves onHandleIntent.
        if (!data.containsKey(EXTRA_PROMOTED_ID)) {
            throw new IllegalArgumentException("No promoted id extra in Intent");
        }

        Call<List<Asset>> call;
        int categoryId = data.getInt(EXTRA_CATEGORY_ID);
        int promotedId = data.getInt(EXTRA_PROMOTED_ID);
        String categoryGroup = data.getString(EXTRA_CATEGORY_GROUP);
        int siteId = data.getInt(EXTRA_SITE_ID);
        Log.d("PromotedCategoryAssetsS", "handleActionFetchPromotedCategoryAssets: categoryGroup=" + categoryGroup);


        // execute() below blocks, which is acceptable here because onHandleIntent runs off the
        // main thread.
        call = mRestService.getAssetsForCategoryFromPromoted(siteId, categoryGroup, promotedId, categoryId);
        try {
            Response<List<Asset>> result = call.execute();
            // isSuccessful means a 2xx status. Any other status posts a failure carrying the HTTP
            // message and code, tagged with the category group so subscribers can tell which
            // request failed.
            if (result.isSuccessful()) {
                Log.d("PromotedCategoryAssetsS", "handleActionFetchPromotedCategoryAssets: size=" + result.body().size());
                PromotedCategoryAssetsResult e = new PromotedCategoryAssetsResult();
                e.assets = result.body();
                mBus.post(e);
            } else {
                Log.w("PromotedCategoryAssetsS", "handleActionFetchPromotedCategoryAssets: Failed - " + result.message());
                PromotedCategoryAssetsFailure event = new PromotedCategoryAssetsFailure(result.message(), result.code());
                event.setCategoryGroup(categoryGroup);
                mBus.post(event);
            }
        } catch (Exception e) {
            // Reached for network and conversion errors from execute() and for any runtime
            // exception; it posts a failure built from the exception, with the same group tag.
            Log.w("PromotedCategoryAssetsS", "handleActionFetchPromotedCategoryAssets: ", e);
            PromotedCategoryAssetsFailure event = new PromotedCategoryAssetsFailure(e);
            event.setCategoryGroup(categoryGroup);
            mBus.post(event);
        }
    }
}
