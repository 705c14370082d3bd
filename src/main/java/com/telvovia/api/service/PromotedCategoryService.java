/*
 * Fetches the promoted categories for a site and category group on a background worker thread and
 * reports the outcome over the default EventBus. Callers use startFetchPromotedCategories, which
 * packs the arguments into an Intent. onHandleIntent builds the REST client from the host and port
 * of the first intent that carries a host, then dispatches by action to the fetch handler. The
 * handler runs the call synchronously and posts either a PromotedCategoriesResult or a
 * PromotedCategoriesFailure, each tagged with the requested category group.
 */
package com.telvovia.api.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvovia.api.R;
import com.telvovia.api.data.Category;
import com.telvovia.api.event.server.PromotedCategoriesFailure;
import com.telvovia.api.event.server.PromotedCategoriesResult;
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

public class PromotedCategoryService extends IntentService {
    private static final String TAG = "PromotedCategoryService";
    /**
     * Events go to subscribers of the process-wide default bus. With EventBus defaults they are
     * delivered on this service's worker thread unless a subscriber asks for another thread mode.
     */
    private EventBus mBus = EventBus.getDefault();
    /**
     * Built lazily by init and kept for the life of this service instance, so later intents reuse
     * the first host and port even if their own differ.
     */
    private OnDemandRestService mRestService;

    /**
     * This is the only action onHandleIntent dispatches; any other action is logged and ignored.
     */
    private static final String ACTION_FETCH_PROMOTED_CATEGORIES = "com.telvovia.api.service.fetchPromotedCategories";

    public static final String EXTRA_CATEGORY_GROUP = "com.telvovia.api.service.extra.categoryGroup";
    public static final String EXTRA_SITE_ID = "com.telvovia.api.service.extra.siteId";
    /**
     * Only startFetchPromotedCategories writes the host and port keys, while the category group
     * and site id keys are public.
     */
    private static final String EXTRA_HOST = "com.telvovia.api.service.extra.host";
    private static final String EXTRA_PORT = "com.telvovia.api.service.extra.port";

    /**
     * Starts this service to perform action Fetch Promoted Categories with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startFetchPromotedCategories(Context context, int siteId, String categoryGroup, String host, int port) {
        Log.d(TAG, "startFetchPromotedCategories:");
        // An explicit component intent; its extras travel to onHandleIntent, which reads them back
        // by the same keys.
        Intent intent = new Intent(context, PromotedCategoryService.class);
        intent.setAction(ACTION_FETCH_PROMOTED_CATEGORIES);
        intent.putExtra(EXTRA_CATEGORY_GROUP, categoryGroup);
        intent.putExtra(EXTRA_SITE_ID, siteId);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_PORT, port);
        // startService queues the intent, and the IntentService worker handles queued intents one
        // at a time in arrival order.
        context.startService(intent);
    }

    public PromotedCategoryService() {
        super("OnDemandService");
    }

    private void init(String host, int port) {
        String baseUrl = (port == 443) ? "https://" : "http://";
        baseUrl += host + ":" + port + "/";

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // The HTTP client also receives the host, so any host-specific setup in OkHttpUtils
        // matches the base URL.
        retrofitBuilder.client(OkHttpUtils.createClient(this, host));
        retrofitBuilder.baseUrl(baseUrl);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();

        // When the useMock resource flag is set, calls go through MockRetrofit with default
        // network behaviour to OnDemandRestServiceMock instead of the network. The real Retrofit
        // instance is still built because MockRetrofit wraps it.
        if (getResources().getBoolean(R.bool.useMock)) {
            NetworkBehavior behavior = NetworkBehavior.create();
            MockRetrofit.Builder mockBuilder = new MockRetrofit.Builder(retrofit);
            mockBuilder.networkBehavior(behavior);

            BehaviorDelegate<OnDemandRestService> delegate = mockBuilder.build().create(OnDemandRestService.class);
            mRestService = new OnDemandRestServiceMock(getApplicationContext(), delegate);
        } else {
            mRestService = retrofit.create(OnDemandRestService.class);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent:");
        if (intent != null) {
            String host = intent.getStringExtra(EXTRA_HOST);
            // Port defaults to 80 when the extra is missing, which selects plain http in init.
            int port = intent.getIntExtra(EXTRA_PORT, 80);
            // init runs only once per instance and only when a host was supplied. With no host and
            // no client yet, the fetch handler later returns without posting any event.
            if (mRestService == null && host != null) {
                init(host, port);
            }

            final String action = intent.getAction();
            final Bundle args = intent.getExtras();

            // Intents without an action or without extras are dropped silently.
            if (action != null && args != null) {
                switch (action) {
                    case ACTION_FETCH_PROMOTED_CATEGORIES:
                        handleActionFetchPromotedCategories(args);
                        break;
                    default:
                        Log.d(TAG, "onHandleIntent: Unhandled Action " + action);
                }
            }
        }
    }

    /**
     * Handle action Fetch Promoted Categories in the provided background thread with the provided
     * parameters.
     */
    private void handleActionFetchPromotedCategories(Bundle args) {
        // A missing category group throws before the try block, so the exception leaves
        // onHandleIntent instead of becoming a failure event.
        if (!args.containsKey(EXTRA_CATEGORY_GROUP)) throw new IllegalArgumentException("No categoryGroup extra in Intent");

        String categoryGroup = args.getString(EXTRA_CATEGORY_GROUP);
        // getInt yields 0 when no site id was put in the intent.
        int siteId = args.getInt(EXTRA_SITE_ID);
        Log.d(TAG, "handleActionFetchPromotedCategories: categoryGroup=" + categoryGroup);

        if (mRestService == null) return;
        Call<List<Category>> promotedCall = mRestService.getPromotedCategories(siteId, categoryGroup);

        try {
            // execute blocks this worker thread until the response arrives; onHandleIntent already
            // runs off the main thread.
            Response<List<Category>> response = promotedCall.execute();
            // isSuccessful is true for HTTP codes 200 through 299. Any other code posts a failure
            // carrying the server message and status code.
            if (response.isSuccessful()) {
                Log.d(TAG, "handleActionFetchPromotedCategories: size=" + response.body().size());

                PromotedCategoriesResult resultEvent = new PromotedCategoriesResult();
                resultEvent.setCategories(response.body());
                resultEvent.setCategoryGroup(categoryGroup);
                mBus.post(resultEvent);
            } else {
                Log.w(TAG, "handleActionFetchPromotedCategories: Failed - " + response.message());
                PromotedCategoriesFailure failureEvent = new PromotedCategoriesFailure(response.message(), response.code());
                failureEvent.setCategoryGroup(categoryGroup);
                mBus.post(failureEvent);
            }
        } catch (Exception e) {
            Log.w(TAG, "handleActionFetchPromotedCategories: ", e);
            PromotedCategoriesFailure failureEvent = new PromotedCategoriesFailure(e);
            failureEvent.setCategoryGroup(categoryGroup);
            mBus.post(failureEvent);
        }
    }
}
