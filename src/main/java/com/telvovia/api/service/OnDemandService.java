/*
 * Each intent carries the server host and port plus extras for its action. onHandleIntent rebuilds
 * the Retrofit client when the host or port changes, then picks a handler by action. Every handler
 * runs its call synchronously with execute(). Most post a result event on success, a failure event
 * with message and code on an HTTP error, and a failure built from the exception when one is
 * thrown. The TV viewing update and category-assets handlers only log failures. The client and its
 * host and port stay as instance state across intents. handleConfigPoll can block the worker for
 * about two minutes.
 */
package com.telvovia.api.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.telvovia.api.R;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.ChannelResponse;
import com.telvovia.api.data.DeviceActivation;
import com.telvovia.api.data.DeviceRegistration;
import com.telvovia.api.data.PersonSearchResult;
import com.telvovia.api.data.Recommendations;
import com.telvovia.api.data.TvViewingUpdate;
import com.telvovia.api.data.ViewingUpdate;
import com.telvovia.api.event.SendViewingUpdateFailure;
import com.telvovia.api.event.server.CategoryAssetsUpdate;
import com.telvovia.api.event.server.ChannelsFailure;
import com.telvovia.api.event.server.ChannelsResult;
import com.telvovia.api.event.server.DeviceActivationResult;
import com.telvovia.api.event.server.FetchCategoryGroupResult;
import com.telvovia.api.event.server.NewlyAddedAssetsUpdate;
import com.telvovia.api.event.server.NewlyAddedFailure;
import com.telvovia.api.event.server.ProvisioningComplete;
import com.telvovia.api.event.server.RecommendationsForAssetFailure;
import com.telvovia.api.event.server.RecommendationsForAssetResult;
import com.telvovia.api.event.server.RecommendationsForCategoryFailure;
import com.telvovia.api.event.server.RecommendationsForCategoryResult;
import com.telvovia.api.event.server.SearchAssetsFailure;
import com.telvovia.api.event.server.SearchAssetsResult;
import com.telvovia.api.event.server.SearchPeopleFailure;
import com.telvovia.api.event.server.SearchPeopleResult;
import com.telvovia.api.service.mock.OnDemandRestServiceMock;
import com.telvovia.util.OkHttpUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.mock.BehaviorDelegate;
import retrofit2.mock.MockRetrofit;
import retrofit2.mock.NetworkBehavior;

/**
 * Does the requests that OnDemandServiceHelper sends, one intent at a time on the IntentService
 * worker thread, and reports each result (or failure) on the default EventBus.
 */
public class OnDemandService extends IntentService {

    private static final String TAG = "OnDemandService";

    /**
     * An intent whose action is not one of these strings reaches the default branch and is only
     * logged.
     */
    private static final String ACTION_FETCH_CHANNELS = "com.telvovia.api.service.fetchChannels";
    private static final String ACTION_ACTIVATE_DEVICE = "com.telvovia.api.service.activateDevice";
    private static final String ACTION_FETCH_RECOMMENDATIONS_FOR_ASSET = "com.telvovia.api.service.fetchRecommendationsForAsset";
    private static final String ACTION_FETCH_RECOMMENDATIONS_FOR_CATEGORY = "com.telvovia.api.service.fetchRecommendationsForCategory";
    private static final String ACTION_SEARCH_PERSON = "com.telvovia.api.service.searchPerson";
    private static final String ACTION_SEARCH_ASSET = "com.telvovia.api.service.searchAsset";
    private static final String ACTION_TV_VIEWING_UPDATE = "com.telvovia.api.service.tvViewingUpdate";
    private static final String ACTION_VIEWING_UPDATE = "com.telvovia.api.service.viewingUpdate";
    private static final String ACTION_FETCH_CATEGORY_ASSETS = "com.telvovia.api.service.fetchCategoryAssets";
    private static final String ACTION_FETCH_NEWLY_ADDED = "com.telvovia.api.service.fetchNewlyAdded";
    private static final String ACTION_GET_CATEGORIES = "com.telvovia.api.service.getCategories";
    private static final String ACTION_CONFIG_POLL = "com.telvovia.api.service.configPoll";

    /**
     * When absent, EXTRA_PORT falls back to 80 and EXTRA_SITE_ID and EXTRA_CATEGORY_ID to 0.
     */
    private static final String EXTRA_HOST = "com.telvovia.api.service.extra.host";
    private static final String EXTRA_PORT = "com.telvovia.api.service.extra.port";
    private static final String EXTRA_SITE_ID = "com.telvovia.api.service.extra.siteId";
    private static final String EXTRA_DEVICE_ID = "com.telvovia.api.service.extra.deviceId";
    private static final String EXTRA_ACTIVATION_CODE = "com.telvovia.api.service.extra.activationCode";
    private static final String EXTRA_CATEGORY_GROUP = "com.telvovia.api.service.extra.categoryGroup";
    private static final String EXTRA_CATEGORY_ID = "com.telvovia.api.service.extra.categoryId";
    private static final String EXTRA_ASSET_ID = "com.telvovia.api.service.extra.assetId";
    private static final String EXTRA_SEARCH_STRING = "com.telvovia.api.service.extra.searchString";
    private static final String EXTRA_VIEWING_UPDATE = "com.telvovia.api.service.extra.viewingUpdate";
    private static final String EXTRA_PREV_LOCATION = "com.telvovia.api.service.extra.prevLocation";

    // configPoll asks for the device's registration this often, this many times.
    private static final long CONFIG_POLL_INTERVAL_MS = 5000;
    /**
     * 24 attempts, each followed by a 5000 ms sleep, add up to about 120 s of waiting plus the
     * time the requests take.
     */
    private static final int CONFIG_POLL_ATTEMPTS = 24;

    /**
     * mBus is the default EventBus. The three fields after it are set only by init, which runs on
     * the service's worker thread.
     */
    private EventBus mBus;
    private OnDemandRestService mRestService;
    private String mHost;
    private int mPort;

    public OnDemandService() {
        // The name given to the superclass names the worker thread.
        super("OnDemandService");
        mBus = EventBus.getDefault();
    }

    private void init(String host, int port) {
        String scheme = (port == 443 ? "https://" : "http://");
        String baseUrl = scheme + host + ":" + port + "/";
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(OkHttpUtils.createClient(this, host));
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());
        Retrofit r = builder.build();

        // When the useMock resource is true, calls go to OnDemandRestServiceMock through a
        // MockRetrofit delegate. Its default NetworkBehavior adds simulated latency and failures.
        // The real Retrofit is still built because MockRetrofit wraps it.
        if (getResources().getBoolean(R.bool.useMock)) { // Use Mock Service
            NetworkBehavior behavior = NetworkBehavior.create();
            MockRetrofit.Builder b = new MockRetrofit.Builder(r);
            b.networkBehavior(behavior);
            MockRetrofit mockRetrofit = b.build();
            BehaviorDelegate<OnDemandRestService> delegate = mockRetrofit.create(OnDemandRestService.class);
            mRestService = new OnDemandRestServiceMock(getApplicationContext(), delegate);
        } else {
            mRestService = r.create(OnDemandRestService.class);
        }
        // Stored so onHandleIntent can tell whether the next intent targets the same server.
        mHost = host;
        mPort = port;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action or extras are dropped with no event, since every action needs
        // the host from the extras.
        if (intent == null || intent.getAction() == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        String host = extras.getString(EXTRA_HOST);
        int port = extras.getInt(EXTRA_PORT, 80);
        // Without a host no client can be built, so the intent is dropped and no result or failure
        // event is posted.
        if (host == null) {
            Log.d(TAG, "onHandleIntent: Service Not Ready ( HOST Extra is null )");
            return;
        }
        // The client follows the server: a new host or port builds a new one.
        if (mRestService == null || !host.equals(mHost) || port != mPort) {
            // Runs on the first intent and whenever the host or port differs from the last one.
            // Intents for the same server reuse the existing client.
            init(host, port);
        }

        // group may be null and is passed on unchanged to the request and the result event.
        int siteId = extras.getInt(EXTRA_SITE_ID);
        String group = extras.getString(EXTRA_CATEGORY_GROUP);

        switch (intent.getAction()) {
            case ACTION_FETCH_CHANNELS:
                handleFetchChannels(siteId);
                break;
            case ACTION_ACTIVATE_DEVICE:
                handleActivateDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_ACTIVATION_CODE));
                break;
            case ACTION_FETCH_RECOMMENDATIONS_FOR_ASSET:
                handleFetchRecommendationsForAsset(siteId, group, extras.getString(EXTRA_ASSET_ID));
                break;
            case ACTION_FETCH_RECOMMENDATIONS_FOR_CATEGORY:
                handleFetchRecommendationsForCategory(siteId, group);
                break;
            case ACTION_SEARCH_PERSON:
                handleSearchPerson(siteId, extras.getString(EXTRA_SEARCH_STRING));
                break;
            case ACTION_SEARCH_ASSET:
                handleSearchAsset(siteId, extras.getString(EXTRA_SEARCH_STRING), group);
                break;
            case ACTION_TV_VIEWING_UPDATE:
                // The update is read back through getSerializable. If it is null, the handler's
                // NullPointerException is caught inside it and only logged.
                handleTvViewingUpdate((TvViewingUpdate) extras.getSerializable(EXTRA_VIEWING_UPDATE));
                break;
            case ACTION_VIEWING_UPDATE:
                handleViewingUpdate((ViewingUpdate) extras.getSerializable(EXTRA_VIEWING_UPDATE));
                break;
            case ACTION_FETCH_CATEGORY_ASSETS:
                handleFetchCategoryAssets(siteId, extras.getInt(EXTRA_CATEGORY_ID), group);
                break;
            case ACTION_FETCH_NEWLY_ADDED:
                handleFetchNewlyAdded(siteId, group);
                break;
            case ACTION_GET_CATEGORIES:
                handleGetCategories(siteId, group);
                break;
            case ACTION_CONFIG_POLL:
                handleConfigPoll(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_PREV_LOCATION));
                break;
            default:
                Log.d(TAG, "onHandleIntent: Unhandled Action " + intent.getAction());
        }
    }

    private void handleFetchChannels(int siteId) {
        try {
            // execute() blocks the worker thread until the reply arrives, so intents are handled
            // strictly one after another.
            Response<ChannelResponse> response = mRestService.fetchChannels(siteId).execute();
            if (response.isSuccessful()) {
                mBus.post(new ChannelsResult(response.body()));
            } else {
                // An HTTP error carries the status code and reason text. The exception form below
                // is used when no reply came back.
                mBus.post(new ChannelsFailure(response.message(), response.code()));
            }
        } catch (Exception e) {
            Log.w(TAG, "handleFetchChannels: ", e);
            mBus.post(new ChannelsFailure(e));
        }
    }

    /**
     * A failure carries the HTTP code (404 for an unknown code), or 0 when the server was not
     * reached.
     */
    private void handleActivateDevice(String deviceId, String activationCode) {
        try {
            Response<DeviceActivation> response = mRestService.activateDevice(deviceId, activationCode).execute();
            if (response.isSuccessful()) {
                DeviceActivation activation = response.body();
                // A successful reply with no body leaves activation null. The NullPointerException
                // is caught below and reported as a failure with code 0.
                mBus.post(new DeviceActivationResult(true, activation.getActiveDuration(), activation.getActiveUntil()));
            } else {
                mBus.post(new DeviceActivationResult(false, response.message(), response.code()));
            }
        } catch (Exception e) {
            Log.w(TAG, "handleActivateDevice: ", e);
            mBus.post(new DeviceActivationResult(false, e.getMessage(), 0));
        }
    }

    private void handleFetchRecommendationsForAsset(int siteId, String group, String assetId) {
        try {
            // The asset id travels as a string exactly as it came in the extras.
            Response<List<Recommendations>> response = mRestService.getRecommendationsForAsset(siteId, group, assetId).execute();
            if (response.isSuccessful()) {
                RecommendationsForAssetResult result = new RecommendationsForAssetResult();
                result.setRecommendations(response.body());
                // The group is copied into the result so listeners can match the reply to the
                // group they asked about.
                result.setCategoryGroup(group);
                mBus.post(result);
            } else {
                mBus.post(new RecommendationsForAssetFailure(response.message(), response.code()));
            }
        } catch (Exception e) {
            Log.w(TAG, "handleFetchRecommendationsForAsset: ", e);
            mBus.post(new RecommendationsForAssetFailure(e));
        }
    }

    private void handleFetchRecommendationsForCategory(int siteId, String group) {
        try {
            Response<List<Recommendations>> response = mRestService.getRecommendationsForCategory(siteId, group).execute();
            if (response.isSuccessful()) {
                RecommendationsForCategoryResult result = new RecommendationsForCategoryResult();
                result.setRecommendations(response.body());
                result.setCategoryGroup(group);
                mBus.post(result);
            } else {
                mBus.post(new RecommendationsForCategoryFailure(response.message(), response.code()));
            }
        } catch (Exception e) {
            Log.w(TAG, "handleFetchRecommendationsForCategory: ", e);
            mBus.post(new RecommendationsForCategoryFailure(e));
        }
    }

    /**
     * The request carries no category group, so the people of the "od" group are searched.
     */
    private void handleSearchPerson(int siteId, String searchString) {
        try {
            Response<List<PersonSearchResult>> response = mRestService.peopleSearch(siteId, searchString).execute();
            if (response.isSuccessful()) {
                SearchPeopleResult result = new SearchPeopleResult();
                // The query is copied into the result so listeners can tell which search this
                // reply answers.
                result.searchString = searchString;
                result.results = response.body();
                mBus.post(result);
            } else {
                mBus.post(new SearchPeopleFailure(response.message(), response.code()));
            }
        } catch (Exception e) {
            Log.w(TAG, "handleSearchPerson: ", e);
            mBus.post(new SearchPeopleFailure(e));
        }
    }

    private void handleSearchAsset(int siteId, String searchString, String group) {
        try {
            // Unlike the people search, the asset search passes the category group.
            Response<List<Asset>> response = mRestService.assetSearch(siteId, searchString, group).execute();
            if (response.isSuccessful()) {
                SearchAssetsResult result = new SearchAssetsResult();
                result.assets = response.body();
                mBus.post(result);
            } else {
                mBus.post(new SearchAssetsFailure(response.message(), response.code()));
            }
        } catch (Exception e) {
            Log.w(TAG, "handleSearchAsset: ", e);
            mBus.post(new SearchAssetsFailure(e));
        }
    }

    /**
     * Nothing listens for the outcome; a failure is only logged.
     */
    private void handleTvViewingUpdate(TvViewingUpdate update) {
        try {
            // Seven fields of the update are sent as request parameters. The Void response type
            // means any reply body is ignored.
            Response<Void> response = mRestService.tvViewingUpdate(update.getState(), update.getChannelId(),
                    update.getDeviceId(), update.getViewingUuid(), update.getContentStart(),
                    update.getContentEnd(), update.getContentTitle()).execute();
            if (!response.isSuccessful()) {
                Log.w(TAG, "handleTvViewingUpdate: Failed - " + response.code() + " " + response.message());
            }
        } catch (Exception e) {
            Log.w(TAG, "handleTvViewingUpdate: ", e);
        }
    }

    /**
     * A refused update is reported with the server's error text (e.g. 400 "Cannot update a viewing
     * once it has been stopped") and the viewing's uuid.
     */
    private void handleViewingUpdate(ViewingUpdate update) {
        try {
            Response<Void> response = mRestService.viewingUpdate(update.getState(), update.getAssetId(),
                    update.getDeviceId(), update.getViewingUuid(), update.getAssetType()).execute();
            if (!response.isSuccessful()) {
                // string() reads and closes the error body, so it can be read only once. A blank
                // body falls back to the status line's reason text. For example, a 400 with an
                // empty body reports the reason phrase.
                ResponseBody errorBody = response.errorBody();
                String message = errorBody != null ? errorBody.string().trim() : "";
                if (message.isEmpty()) {
                    message = response.message();
                }
                Log.w(TAG, "handleViewingUpdate: Failed - " + response.code() + " " + message);
                mBus.post(new SendViewingUpdateFailure(response.code(), message, update.getViewingUuid()));
            }
        } catch (Exception e) {
            Log.w(TAG, "handleViewingUpdate: ", e);
            // Code 0 marks an exception, where no HTTP reply was received.
            mBus.post(new SendViewingUpdateFailure(0, e.getMessage(), update.getViewingUuid()));
        }
    }

    /**
     * No event exists for a failed category fetch; it is only logged.
     */
    private void handleFetchCategoryAssets(int siteId, int categoryId, String group) {
        try {
            Response<List<Asset>> response = mRestService.getAssetsForCategory(siteId, categoryId, group).execute();
            if (response.isSuccessful()) {
                CategoryAssetsUpdate update = new CategoryAssetsUpdate();
                update.setAssets(response.body());
                // The category id and group are copied so listeners know which row the assets
                // belong to.
                update.setCategoryId(categoryId);
                update.setCategoryGroup(group);
                mBus.post(update);
            } else {
                Log.w(TAG, "handleFetchCategoryAssets: Failed - " + response.code() + " " + response.message());
            }
        } catch (Exception e) {
            Log.w(TAG, "handleFetchCategoryAssets: ", e);
        }
    }

    private void handleFetchNewlyAdded(int siteId, String group) {
        try {
            Response<List<Asset>> response = mRestService.getNewlyAdded(siteId, group).execute();
            if (response.isSuccessful()) {
                NewlyAddedAssetsUpdate update = new NewlyAddedAssetsUpdate();
                update.setAssets(response.body());
                update.setCategoryGroup(group);
                mBus.post(update);
            } else {
                mBus.post(new NewlyAddedFailure(response.message(), response.code()));
            }
        } catch (Exception e) {
            Log.w(TAG, "handleFetchNewlyAdded: ", e);
            mBus.post(new NewlyAddedFailure(e));
        }
    }

    private void handleGetCategories(int siteId, String group) {
        try {
            Response<List<Category>> response = mRestService.getCategoriesForKey(siteId, group).execute();
            if (response.isSuccessful()) {
                mBus.post(new FetchCategoryGroupResult(response.body(), group));
            } else {
                // The reason text is wrapped in a new Exception, so both failure forms carry an
                // exception. Code 0 marks a thrown one.
                mBus.post(new FetchCategoryGroupResult(response.code(), new Exception(response.message())));
            }
        } catch (Exception e) {
            Log.w(TAG, "handleGetCategories: ", e);
            mBus.post(new FetchCategoryGroupResult(0, e));
        }
    }

    /**
     * Asks for the device's registration until its location differs from prevLocation (the device
     * has been provisioned to a room), then reports the new location. Gives up after
     * CONFIG_POLL_ATTEMPTS tries and reports failure with the old location.
     */
    private void handleConfigPoll(String deviceId, String prevLocation) {
        String deviceType = PlatformUtils.isStb(this) ? "stb" : "mobile";
        // One Gson instance is reused for every attempt.
        Gson gson = new Gson();
        for (int attempt = 0; attempt < CONFIG_POLL_ATTEMPTS; attempt++) {
            try {
                // The raw body is parsed here with Gson rather than by the Retrofit converter.
                // string() consumes the body.
                Response<ResponseBody> response = mRestService.registerDeviceNoVM(deviceId, deviceType, null, null).execute();
                if (response.isSuccessful()) {
                    DeviceRegistration registration = gson.fromJson(response.body().string(), DeviceRegistration.class);
                    String location = registration.getLocation();
                    // A null location, or one equal to prevLocation, counts as not yet
                    // provisioned, and a null prevLocation lets any non-null location end the
                    // poll. For example, with prevLocation "101", a reply of "101" keeps polling
                    // and "102" posts ProvisioningComplete(true, "102").
                    if (location != null && !location.equals(prevLocation)) {
                        mBus.post(new ProvisioningComplete(true, location));
                        return;
                    }
                } else {
                    // HTTP errors and exceptions do not end the poll, but each one uses up an
                    // attempt.
                    Log.w(TAG, "handleConfigPoll: Failed - " + response.code() + " " + response.message());
                }
            } catch (Exception e) {
                Log.w(TAG, "handleConfigPoll: ", e);
            }
            try {
                // The sleep also follows the last attempt, so the failure is posted about 5 s
                // after the final request.
                Thread.sleep(CONFIG_POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends polling early and is reported as a failure, the same as
                // running out of attempts.
                break;
            }
        }
        // Reached after running out of attempts or after an interrupt, and it reports prevLocation
        // unchanged.
        mBus.post(new ProvisioningComplete(false, prevLocation));
    }
}
