/*
 * Fetches the details of one series for a site on a background worker thread and reports the
 * outcome over the default EventBus. startFetchSeries packs the series id, site id, host, port and
 * category group into an Intent. onHandleIntent lazily builds the REST client, then dispatches by
 * action to handleActionFetchSeries. That handler validates the extras, runs getSeries
 * synchronously, and posts a SeriesUpdate on success or a SeriesUpdateFailure otherwise. The
 * client is shared by every intent this service instance handles.
 */
package com.telvovia.api.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvovia.api.R;
import com.telvovia.api.data.Series;
import com.telvovia.api.event.server.SeriesUpdate;
import com.telvovia.api.event.server.SeriesUpdateFailure;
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SeriesDetailsService extends IntentService {
    private final static String TAG = "SeriesDetailsService";

    /**
     * This is the only action handled; intents with any other action are logged and ignored.
     */
    private static final String ACTION_FETCH_SERIES = "com.telvovia.api.service.fetchSeries";

    public static final String EXTRA_SERIES_ID = "com.telvovia.api.service.extra.seriesId";
    public static final String EXTRA_SITE_ID = "com.telvovia.api.service.extra.siteId";
    public static final String EXTRA_CATEGORY_GROUP = "com.telvovia.api.service.extra.categoryGroup";
    /**
     * Only startFetchSeries writes the host and port keys; the other extra keys are public.
     */
    private static final String EXTRA_HOST = "com.telvovia.api.service.extra.host";
    private static final String EXTRA_PORT = "com.telvovia.api.service.extra.port";

    /**
     * Created on the first intent and then reused, so that intent's host and port apply to every
     * later request handled by the same instance.
     */
    private OnDemandRestService mRestService;
    private EventBus mBus = EventBus.getDefault();

    /**
     * Starts this service to perform action Fetch Series with the given series id. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startFetchSeries(Context context, int seriesId, int siteId, String host, int port, String categoryGroup) {
        Log.d(TAG, "startFetchSeries:");
        Intent intent = new Intent(context, SeriesDetailsService.class);
        intent.setAction(ACTION_FETCH_SERIES);
        intent.putExtra(EXTRA_SERIES_ID, seriesId);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_PORT, port);
        intent.putExtra(EXTRA_CATEGORY_GROUP, categoryGroup);
        intent.putExtra(EXTRA_SITE_ID, siteId);
        // The intent joins the IntentService queue, where requests are handled one after another
        // on a single worker thread.
        context.startService(intent);
    }

    public SeriesDetailsService() {
        super("OnDemandService");
    }

    private void init(String host, int port) {
        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append((port == 443) ? "https://" : "http://")
                .append(host).append(":").append(port)
                .append("/");

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(OkHttpUtils.createClient(this, host));
        retrofitBuilder.baseUrl(baseUrl.toString());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();

        // The useMock boolean resource switches to OnDemandRestServiceMock. That mock answers
        // through a MockRetrofit delegate with default network behaviour rather than calling the
        // server.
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
        String host = intent.getStringExtra(EXTRA_HOST);
        // A missing port extra falls back to 80, which gives an http base URL.
        int port = intent.getIntExtra(EXTRA_PORT, 80);

        if (mRestService == null) init(host, port);

        if (intent != null) {
            final String action = intent.getAction();
            final Bundle args = intent.getExtras();

            switch (action) {
                case ACTION_FETCH_SERIES:
                    handleActionFetchSeries(args);
                    break;
                default:
                    Log.d(TAG, "onHandleIntent: Unhandled Action " + action);
            }
        }
    }

    /**
     * Handle action Fetch Series in the provided background thread with the provided
     * parameters.
     */
    private void handleActionFetchSeries(Bundle args) {
        // Both the series id and the category group must be present. A missing one throws
        // IllegalArgumentException outside the try block, so no failure event is posted for it.
        if (!args.containsKey(EXTRA_SERIES_ID))
            throw new IllegalArgumentException("No Asset_ID extra in Intent");

        int seriesId = args.getInt(EXTRA_SERIES_ID);
        // Site id is not checked and reads as 0 when absent.
        int siteId = args.getInt(EXTRA_SITE_ID);

        Log.d(TAG, "handleActionFetchSeries: AssetId=" + seriesId);
        if (!args.containsKey(EXTRA_CATEGORY_GROUP))
            throw new IllegalArgumentException("No category group extra in Intent");

        String categoryGroup = args.getString(EXTRA_CATEGORY_GROUP);

        Call<Series> seriesCall = mRestService.getSeries(siteId, seriesId);

        try {
            // This call blocks the worker thread until it returns; on success the response body is
            // the deserialized Series.
            Response<Series> response = seriesCall.execute();
            if (response.isSuccessful()) {
                Log.d(TAG, "handleActionFetchSeries: Title=" + response.body().getName());

                // The success event carries the requested series id and category group alongside
                // the body.
                SeriesUpdate seriesUpdate = new SeriesUpdate();
                seriesUpdate.setSeries(response.body());
                seriesUpdate.setSeriesId(seriesId);
                seriesUpdate.setCategoryGroup(categoryGroup);
                mBus.post(seriesUpdate);
            } else {
                Log.w(TAG, "handleActionFetchSeries: Failed - " + response.message());

                // Failure events, whether from non-2xx codes or from exceptions, carry only the
                // series id and no category group, so subscribers must match them by id.
                SeriesUpdateFailure failure = new SeriesUpdateFailure(response.message(), response.code());
                failure.setSeriesId(seriesId);
                mBus.post(failure);
            }
        } catch (Exception e) {
            Log.w(TAG, "handleActionFetchSeries: ", e);

            SeriesUpdateFailure failure = new SeriesUpdateFailure(e);
            failure.setSeriesId(seriesId);
            mBus.post(failure);
        }
    }
}
