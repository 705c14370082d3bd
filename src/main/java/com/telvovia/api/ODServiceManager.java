/*
 * Keeps one shared on-demand client that registers with a server, holds the site configuration,
 * streamer list and in-memory caches, and links app requests to server results over the default
 * EventBus. Public request methods either answer from a cache by posting a client-facing event
 * straight away, or start a helper or service whose result comes back later as a server event. The
 * @Subscribe handlers take those server events, update the caches and post the matching client
 * event. initialise() must run first, because every request uses the host, port and site id it
 * fills in. Registration-change broadcasts swap in a new config, clear the asset caches and post a
 * sticky FullRefreshRequired.
 */
package com.telvovia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telvovia.api.data.AppConfig;
import com.telvovia.api.data.Asset;
import com.telvovia.api.data.BillingModel;
import com.telvovia.api.data.Category;
import com.telvovia.api.data.Config;
import com.telvovia.api.data.MobileDevices;
import com.telvovia.api.data.Series;
import com.telvovia.api.data.Streamer;
import com.telvovia.api.data.TvViewingUpdate;
import com.telvovia.api.data.ViewingUpdate;
import com.telvovia.api.event.APIAuthenticationError;
import com.telvovia.api.event.ActivationCodeUpdate;
import com.telvovia.api.event.AssetDetailsFailure;
import com.telvovia.api.event.AssetDetailsRetrieved;
import com.telvovia.api.event.AssetSeriesRetrieved;
import com.telvovia.api.event.BillingModelUpdate;
import com.telvovia.api.event.Broadcasts;
import com.telvovia.api.event.CategoriesForGroupResponse;
import com.telvovia.api.event.CategoryAssetsUpdate;
import com.telvovia.api.event.CompendiumUpdate;
import com.telvovia.api.event.DeviceActivationUpdate;
import com.telvovia.api.event.FullRefreshRequired;
import com.telvovia.api.event.NewReleaseUpdate;
import com.telvovia.api.event.NewlyAddedUpdate;
import com.telvovia.api.event.ODServiceReady;
import com.telvovia.api.event.PromotedCategoriesRetrieved;
import com.telvovia.api.event.PromotedCategoryAssetsRetrieved;
import com.telvovia.api.event.ProvisioningResult;
import com.telvovia.api.event.ProvisioningUpdate;
import com.telvovia.api.event.SearchAssetsUpdate;
import com.telvovia.api.event.SearchPeopleUpdate;
import com.telvovia.api.event.server.ActivationCodeResult;
import com.telvovia.api.event.server.AssetUpdate;
import com.telvovia.api.event.server.AssetUpdateFailure;
import com.telvovia.api.event.server.CompendiumItemsResult;
import com.telvovia.api.event.server.DeviceActivationResult;
import com.telvovia.api.event.server.FetchCategoryGroupResult;
import com.telvovia.api.event.server.LogoUrlResult;
import com.telvovia.api.event.server.NewReleaseAssetsUpdate;
import com.telvovia.api.event.server.NewlyAddedAssetsUpdate;
import com.telvovia.api.event.server.PromotedCategoriesResult;
import com.telvovia.api.event.server.PromotedCategoryAssetsResult;
import com.telvovia.api.event.server.ProvisioningCodeResult;
import com.telvovia.api.event.server.ProvisioningComplete;
import com.telvovia.api.event.server.RegistrationFailure;
import com.telvovia.api.event.server.SearchAssetsResult;
import com.telvovia.api.event.server.SearchPeopleResult;
import com.telvovia.api.event.server.SeriesUpdate;
import com.telvovia.api.local.CacheResponse;
import com.telvovia.api.local.LocalApiKt;
import com.telvovia.api.service.AssetDetailsService;
import com.telvovia.api.service.AuthTokenUtils;
import com.telvovia.api.service.OnDemandServiceHelper;
import com.telvovia.api.service.PlayingAlarmService;
import com.telvovia.api.service.PromotedCategoryAssetsService;
import com.telvovia.api.service.PromotedCategoryService;
import com.telvovia.api.service.SeriesDetailsService;
import com.telvovia.api.service.TvViewingAlarmService;
import com.telvovia.api.service.client.Registrar;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.api.service.config.LannebexConfig;
import com.telvovia.api.service.purchase.event.TransactionManagerStatus;
import com.telvovia.discovery.event.ODStreamerDiscoveryResult;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Primary interface class to be used to interact with OnDemand functionality within App Framework
 */
public class ODServiceManager {

    private static final String TAG = "ODServiceManager";
    private static ODServiceManager _instance = null;
    /**
     * Non-null from initialise() until release(). Its presence alone is enough for release() to do
     * its work.
     */
    Registrar mRegistrar;
    /**
     * Set by registration success, by a server-change broadcast and by a successful provisioning
     * result. It is passed to config polling.
     */
    private String mLocation;
    /**
     * Set true by registration success, by onServerChanged and by every doConfigUpdate. Only
     * release() clears it. requestAssetsForCategory refuses to run while it is false.
     */
    private boolean mInitialised;
    /**
     * Host and port go with almost every helper and service call below. They are replaced on
     * registration success and on each server-change broadcast.
     */
    private String mHost;
    private int mPort;
    private String mGuest;
    private String mSiteName;
    /**
     * Holds "Authentication" or "Registration", whichever error handler ran last. It stays set
     * after release().
     */
    private String mErrorMsg;
    // Streaming servers
    private int currentStreamer;

    //Broadcast receivers
    private BroadcastReceiver mServerChangedReceiver;

    /**
     * onServerChanged first takes this from the broadcast extra, but doConfigUpdate then
     * overwrites it with the config's own id.
     */
    private int mSiteId;
    private int mLocationId;

    // Configuration Data
    private Config mConfig;

    // App Lifecycle
    private boolean initInProgress;
    /**
     * Set true by a 403 registration failure or by a RegistrationFailure event. Only release()
     * clears it.
     */
    private boolean mInErrorState;

    // Asset Data
    private Map<Integer, List<Integer>> mCategoryCache = new HashMap<>();
    private List<Integer> mNewlyAddedAssets = new ArrayList<>();
    private List<Integer> mNewReleasedAssets = new ArrayList<>();
    /**
     * Maps category name to category id and is rebuilt on each config update. When two categories
     * share a name, the later one in the config list wins.
     */
    private Map<String, Integer> mCategories = new HashMap<>();
    /**
     * Asset id to Asset, shared by the category, detail, newly-added and new-release handlers
     * through updateCache. Each entry is flagged as either a summary or a full model.
     */
    private Map<Integer, Asset> mAssets = new HashMap<>();
    /**
     * Filled from the config's streamer list and indexed by currentStreamer. Discovery results are
     * inserted at the front.
     */
    private List<Streamer> mStreamingServers = new ArrayList<>();
    /**
     * Read once in initialise() and used for config polling and device activation. Viewing updates
     * fetch a fresh token on every call instead.
     */
    private String mAuthToken;
    /**
     * Channel name to logo URL, filled by logo results and cleared on a server change.
     */
    private Map<String, String> mLogoUrlsMap = new HashMap<>();
    /**
     * Replaced on each successful registration. It stays null when the registering context's
     * package is "com.android.tv".
     */
    private TransactionManager mTransactionMan;

    // Global Event Bus
    private EventBus mBus = EventBus.getDefault();

    // Receiver for checkin and checkout
    private BroadcastReceiver mCheckinCheckoutReceiver;

    /**
     * Application context stored by initialise(). It is used for config polling and for the
     * transaction refresh on a server change.
     */
    Context mApplication;

    // Newly Added Enabled
    private boolean mNewlyAddedAssetsEnabled;

    // App config data
    private List<AppConfig> mAppList = new ArrayList<>();
    /**
     * Holds the SeriesUpdate result under its series id. requestSeriesDetails answers from here
     * when the asset id passed to it is a key. Neither flushCaches nor a server change clears it.
     */
    private Map<Integer, Series> mSeries = new HashMap<>();
    /**
     * Category group to promoted categories. requestPromotedCategories answers from here when the
     * group is present.
     */
    private Map<String, List<Category>> mPromotedCategoryMap = new HashMap<>();
    /**
     * Promoted category id to asset list, checked by requestAssetsForPromotedCategories before it
     * starts a fetch.
     */
    private Map<Integer, List<Asset>> mPromotedCategoryIdToAssetsMap = new HashMap<>();

    /**
     * initialise() resets this to null. The first model from a server change is stored without an
     * event. A later model whose toString differs replaces it and is posted sticky.
     */
    private BillingModel mSiteBillingModel;
    /**
     * ETag of the last successful compendium result whose tag differed from the one stored.
     * handleCompendiumItemsResult uses it to flag whether the items changed.
     */
    private String mCompendiumEtag = null;
    /**
     * Starts as a default instance and is replaced by the config's value on every config update
     * and on registration success.
     */
    private LannebexConfig vmConfig = new LannebexConfig();
    private Gson gson = new GsonBuilder().create();

    /**
     * Makes sure ODServiceReady is posted at most once per cycle. initialise(), release() and
     * onServerChanged reset it, which allows the next TransactionManagerStatus to post again.
     */
    private boolean odReadySent = false;

    /**
     * Synchronized, so concurrent first callers cannot create two instances. Bus registration
     * happens only on creation, so later calls never register twice.
     */
    public static synchronized ODServiceManager instance() {
        if (_instance == null) {
            _instance = new ODServiceManager();
            _instance.mBus.register(_instance);
        }

        return _instance;
    }

    /**
     * Starts asynchronous registration. Its outcome arrives in the listener below, which fills
     * host, port, location and config, or records a failure. packageNameRegistration picks whether
     * the caller's own package name or a fixed package name is sent. Call release() with a
     * suitable context to undo the receivers registered here.
     */
    public void initialise(final Context context, boolean packageNameRegistration) {

        // The flag is reset before the early return, so even a repeated call lets the next
        // TransactionManagerStatus post ODServiceReady again.
        odReadySent = false;
        // Returns while initialised or while a registration is still pending, because
        // initInProgress is set before register() and cleared in both listener callbacks.
        if (isInitalised() || initInProgress) {
            Log.w(TAG, "initialise: Called and already initialised");
            return;
        }
        // A registration that failed without the error state still holds its registrar and receivers.
        if (mRegistrar != null) {
            release(context);
        }

        // Only the application context is kept in the field. The listener still captures the
        // caller's context for its package check and token lookup.
        mApplication = context.getApplicationContext();

        mAuthToken = getAuthToken(context);

        // Package name used for registration
        String packageName;
        if (packageNameRegistration) {
            packageName = context.getApplicationContext()
                    .getPackageName();
        } else {
            packageName = "com.telvovia.swiftlauncher";
        }

        // Both receivers are created here but registered only after register() has been called. A
        // registration-changed local broadcast routes its extras to onServerChanged.
        mServerChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onServerChanged(intent.getExtras());
            }
        };

        // A check-in status broadcast only asks the registrar to register again. The extras are
        // ignored.
        mCheckinCheckoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onCheckinStatusChanged(intent.getExtras());
            }
        };

        mRegistrar = new Registrar(context);

        // Clearing this means the first billing model seen in onServerChanged after this point is
        // stored without a BillingModelUpdate being posted.
        mSiteBillingModel = null;

        // Set before register() so that another initialise() in the meantime returns early.
        initInProgress = true;

        Registrar.RegistrationListener listener = new Registrar.RegistrationListener() {
            @Override
            public void onRegistrationSuccess(String host, int port, String location, int locationId,
                                              String guest, Config siteConfig, String appListJson) {
                Log.d(TAG, "onRegistrationSuccess() called with: host = [" + host + "], port = [" + port + "], location = ["
                        + location + "], locationId = [" + locationId + "], guest = [" + guest + "], siteConfig = [" +
                        siteConfig + "]");


                // If all goes well, we are good to go as a registered client
                initInProgress = false;
                // These fields come straight from the successful registration. mLocationId is set
                // only here.
                mHost = host;
                mPort = port;
                mLocation = location;
                mLocationId = locationId;
                mGuest = guest;
                mConfig = siteConfig;
                mInitialised = true;
                vmConfig = siteConfig.getLannebex();

                // Any previous transaction manager is destroyed first, so each registration leaves
                // at most one live instance.
                if (mTransactionMan != null) {
                    mTransactionMan.destroy();
                    mTransactionMan = null;
                }


                // This order is required, because doAppListUpdate reads mConfig.getApplications(),
                // which doConfigUpdate has just set.
                doConfigUpdate(siteConfig);
                doAppListUpdate(appListJson);

                // Compares the package of the context passed to initialise(). For "com.android.tv"
                // no transaction manager is built and getTransactionManager() returns null.
                if (!context.getPackageName().equals("com.android.tv")) {
                    mTransactionMan = new TransactionManager(context.getApplicationContext(), siteConfig,
                            getAuthToken(context), host, port);

                }
            }

            @Override
            public void onRegistrationFailure(String reason, int code) {
                // Only a 403 puts the manager into the error state. Any other code just ends the
                // in-progress flag and leaves the registrar and receivers in place.
                Log.d(TAG, "onRegistrationFailure: " + reason + "  : " + code);
                handleSiteConfigFailure(reason, code);
                initInProgress = false;
            }
        };

        // The registration-changed receiver goes through LocalBroadcastManager, while the check-in
        // receiver is registered on the given context itself.
        mRegistrar.register(listener, packageName);
        // Listen for registration and checkin changes
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(mServerChangedReceiver, new IntentFilter(Broadcasts.REGISTRATION_CHANGED_BROADCAST));

        context.registerReceiver(mCheckinCheckoutReceiver, new IntentFilter(Broadcasts.CHECKIN_STATUS_CHANGED));
    }

    /**
     * Depends on mRegistrar being set, which is true between initialise() and release().
     */
    private void onCheckinStatusChanged(final Bundle bundle) {
        mRegistrar.requestRegistration();
    }

    /**
     * Applies a new server from the broadcast extras. The config arrives as a JSON string and is
     * parsed with Gson. The asset, category, newly-added, new-release and logo caches are cleared.
     * Series and promoted-category maps are kept.
     */
    private void onServerChanged(final Bundle bundle) {
        Log.d(TAG, "onServerChanged: SITE_ID=" + bundle.getInt(Broadcasts.SITE_ID_EXTRA));
        mHost = bundle.getString(Broadcasts.HOST_EXTRA);
        mPort = bundle.getInt(Broadcasts.PORT_EXTRA);
        Config config = gson.fromJson(bundle.getString(Broadcasts.CONFIG_EXTRA), Config.class);

        mSiteId = bundle.getInt(Broadcasts.SITE_ID_EXTRA);
        mLocation = bundle.getString(Broadcasts.LOCATION_EXTRA);
        mSiteName = config.getName();
        Log.d(TAG, "onServerChanged: mSiteName=" + mSiteName + " " + mHost + " " + mLocation);


        // This runs after the extras are read, so the config's id and name overwrite the site id
        // and site name just taken from the bundle.
        doConfigUpdate(config);
        odReadySent = false;

        // Force full refresh of categories:
        mCategoryCache.clear();

        // Clear other caches
        mAssets.clear();
        mNewlyAddedAssets.clear();
        mNewReleasedAssets.clear();
        mLogoUrlsMap.clear();

        mInitialised = true;

        // Pending transactions are reset and refreshed only when a manager exists and initialise()
        // has stored an application context.
        if (mTransactionMan != null && mApplication != null) {
            mTransactionMan.resetAllTransactions();
            mTransactionMan.refresh(mApplication);
        }

        // Trigger a full refresh
        mBus.postSticky(new FullRefreshRequired());

        // Example: the first change after initialise() brings model A, which is stored silently. A
        // later change with model B, whose toString differs, stores B and posts it sticky. A
        // repeat of B posts nothing, and a config with no model leaves the stored one alone.
        BillingModel model = config.getBillingModel();
        if (model != null) {
            if (mSiteBillingModel == null) {
                mSiteBillingModel = model;
            } else if (!mSiteBillingModel.toString().equals(model.toString())) {
                mSiteBillingModel = model;
                mBus.postSticky(new BillingModelUpdate(model));
            }
        }
    }

    public void release(Context context) {
        // Returns early only when neither initialised, in error state nor holding a registrar. Both
        // flags are cleared so initialise() can run again. Caches and the TransactionManager are kept.
        if (!mInErrorState && !mInitialised && mRegistrar == null) {
            Log.w(TAG, "release: Releasing When No Initialised");
            return;
        }
        mInErrorState = false;
        mInitialised = false;
        if (mRegistrar != null) {
            Log.d(TAG, "release: REGISTRAR RELEASED*****");
            mRegistrar.release();
        }
        mRegistrar = null;
        // Each receiver is unregistered through the same mechanism it was registered with. The
        // check-in receiver goes through context.unregisterReceiver, which Android rejects when
        // that receiver is not registered on the given context.
        if (mServerChangedReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mServerChangedReceiver);
            mServerChangedReceiver = null;

        }

        if (mCheckinCheckoutReceiver != null) {
            context.unregisterReceiver(mCheckinCheckoutReceiver);
            mCheckinCheckoutReceiver = null;
        }

        // Cleared so that the next initialise() cycle can post ODServiceReady again.
        odReadySent = false;
    }

    private String getAuthToken(Context context) {
        return AuthTokenUtils.getAuthToken(context);
    }

    public int getSiteId() {
        return mSiteId;
    }

    public LannebexConfig getVmConfig() {
        return vmConfig;
    }

    public boolean isInitalised() {
        return mInitialised;
    }

    public boolean isInErrorState() {
        return mInErrorState;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public String getLocation() {
        return mLocation;
    }

    public List<AppConfig> getApps() {
        return mAppList;
    }

    /**
     * Returns null until a config has arrived through registration or a server change.
     */
    public MobileDevices getMobileDevicesPolicy() {
        if (mConfig == null) {
            return null;
        }
        return mConfig.getMobileDevices();
    }

    public TransactionManager getTransactionManager() {
        return mTransactionMan;
    }

    /**
     * Applies a site config. It rebuilds the category map, enables newly-added assets only when
     * that section exists and is enabled, and replaces the streamer list. Resetting
     * currentStreamer to 0 drops any earlier failover position. It also sets site id, name, config
     * and the Lannebex config.
     */
    private void doConfigUpdate(final Config siteConfig) {
        mInitialised = true;

        mCategories.clear();
        List<Category> categories = siteConfig.getCategories();

        for (Category cat : categories) {
            mCategories.put(cat.getName(), cat.getId());
        }
        mNewlyAddedAssetsEnabled = siteConfig.getNewlyAdded() != null && siteConfig.getNewlyAdded().isEnabled();

        mStreamingServers.clear();
        mStreamingServers.addAll(siteConfig.getStreamer());
        currentStreamer = 0;
        mSiteName = siteConfig.getName();
        mSiteId = siteConfig.getId();
        mConfig = siteConfig;
        vmConfig = siteConfig.getLannebex();
    }

    /**
     * The app list is the config's applications followed by the "applications" array parsed from
     * the JSON. For example, two config apps plus a three-entry array give five entries. Malformed
     * JSON, null JSON or a missing array key are all logged, and the config apps are left in
     * place.
     */
    private void doAppListUpdate(final String appListJson) {
        mAppList.clear();
        mAppList.addAll(mConfig.getApplications());

        try {
            // Parse the json string and write to list
            JsonObject appListJsonObject = gson.fromJson(appListJson, JsonObject.class);
            // getAsJsonArray returns null for a missing key, so the size() check below throws the
            // NullPointerException that is caught further down, just as a null appListJson does.
            JsonArray appsJsonArray = appListJsonObject.getAsJsonArray("applications");

            if (appsJsonArray.size() > 0) {
                Type type = new TypeToken<List<AppConfig>>() {
                }.getType();
                List<AppConfig> appList = gson.fromJson(appsJsonArray, type);
                mAppList.addAll(appList);
            }
        } catch (JsonSyntaxException jse) {
            Log.e(TAG, "doAppListUpdate: Error parsing json from getApplications api call");

        } catch (NullPointerException npe) {
            Log.d(TAG, "doAppListUpdate: appList json is null");
        }
    }

    /**
     * The message is ignored. Only code 403 posts APIAuthenticationError and sets the error state,
     * and every other code leaves state unchanged.
     */
    public void handleSiteConfigFailure(String message, int code) {

        if (code == 403) {
            mBus.post(new APIAuthenticationError("Authentication"));
            mInErrorState = true;
            mErrorMsg = "Authentication";
        }
    }

    public boolean newlyAddedAssetsEnabled() {
        return mNewlyAddedAssetsEnabled;
    }

    public String getSiteName() {
        return mSiteName;
    }

    /**
     * Returns null when no streamers are known. Otherwise it returns the entry at currentStreamer,
     * which onStreamerError, doConfigUpdate and discovery keep within range.
     */
    @Nullable
    public Streamer getCurrentStreamer() {
        if (mStreamingServers == null || mStreamingServers.size() == 0) {
            return null;
        }
        return mStreamingServers.get(currentStreamer);
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public BillingModel getBillingModel() {
        return mSiteBillingModel;
    }

    /**
     * Clears only the asset-related caches. Series, logo URLs and promoted-category data are left
     * untouched.
     */
    public void flushCaches() {
        mCategoryCache.clear();
        mAssets.clear();
        mNewlyAddedAssets.clear();
        mNewReleasedAssets.clear();

    }

    /**
     * Throws IllegalStateException until initialised. A cache hit posts CategoryAssetsUpdate
     * synchronously on the caller's thread. A miss starts a fetch, whose result returns through
     * handleAssetsForCategory.
     */
    public void requestAssetsForCategory(final Context context, final int categoryId, final String categoryGroup) {
        if (!mInitialised) {
            throw new IllegalStateException("Asset manager not ready");
        }

        if (mCategoryCache.containsKey(categoryId)) {
            // Already in the cache, use that
            CategoryAssetsUpdate update = new CategoryAssetsUpdate();
            List<Integer> assetIds = mCategoryCache.get(categoryId);
            List<Asset> assets = new ArrayList<>();
            for (Integer id : assetIds) {
                // A cached id that is missing from mAssets adds a null element to the posted list.
                assets.add(mAssets.get(id));
            }

            update.setAssets(assets);
            update.setCategoryId(categoryId);
            update.setCategoryGroup(categoryGroup);
            mBus.post(update);
        } else {
            OnDemandServiceHelper.startFetchAssetsForCategory(context, mSiteId, categoryId,
                    categoryGroup, mHost, mPort);
        }

    }

    /**
     * Posts ODServiceReady only for the first TransactionManagerStatus after a reset of
     * odReadySent. Later statuses are ignored until the next reset.
     */
    @Subscribe()
    public void transactionManagerReady(final TransactionManagerStatus event) {
        if (!odReadySent) {
            mBus.post(new ODServiceReady());
        }
        odReadySent = true;
    }

    /**
     * Caches the server's category assets as summary models, then re-posts the same list with its
     * category id and group as the client-facing event.
     */
    @Subscribe()
    public void handleAssetsForCategory(final com.telvovia.api.event.server.CategoryAssetsUpdate result) {

        // add to the cache
        List<Asset> assets = result.getAssets();
        List<Integer> assetIds = new ArrayList<>(assets.size());
        updateCache(assets, true);

        for (Asset asset : assets) {
            assetIds.add(asset.getId());
        }

        CategoryAssetsUpdate update = new CategoryAssetsUpdate();
        update.setAssets(assets);
        update.setCategoryId(result.getCategoryId());
        update.setCategoryGroup(result.getCategoryGroup());
        mBus.post(update);
    }

    /**
     * Answers from the cache only when the cached asset is a full model. An absent or summary-only
     * entry triggers a fetch, which returns through handleAssetUpdate or handleAssetUpdateFailure.
     */
    public void requestAssetDetails(final Context context, final int assetId, String categoryGroup) {
        if (mAssets.containsKey(assetId) && !mAssets.get(assetId).isSummary()) {
            // Already in the cache, use that
            Asset asset = mAssets.get(assetId);
            mBus.post(new AssetDetailsRetrieved(assetId, asset, categoryGroup));
        } else {
            AssetDetailsService.startFetchAsset(context, assetId, mHost, mPort, categoryGroup);
        }
    }

    @Subscribe()
    public void handleAssetUpdate(final AssetUpdate result) {
        Log.d(TAG, "handleAssetUpdate: ");
        // Marked as full before caching, so updateCache can replace a summary entry with it.
        result.getAsset().setIsSummary(false);
        List<Asset> assets = new ArrayList<Asset>(1);
        assets.add(result.getAsset());
        updateCache(assets, false);

        // The posted asset is always the one just received, even when updateCache kept an existing
        // full model in the cache.
        mBus.post(new AssetDetailsRetrieved(result.getAssetId(), result.getAsset(), result.getCategoryGroup()));
    }

    @Subscribe()
    public void handleAssetUpdateFailure(final AssetUpdateFailure result) {
        Log.d(TAG, "handleAssetUpdateFailure: ");
        mBus.post(new AssetDetailsFailure(result.getAssetId()));

    }

    /**
     * Requests a list of categories for the given group name.
     *
     * The results will come back as a {@link CategoriesForGroupResponse} on the {@link EventBus}
     *
     * @param context context
     * @param groupName group name
     */
    public void requestCategoriesForGroup(final Context context, final String groupName) {
        Log.d(TAG, "requestCategoriesForGroup() called with: groupName = [" + groupName + "]");
        // The result returns as FetchCategoryGroupResult to handleCategoriesForGroupResponse.
        OnDemandServiceHelper.startFetchCategoriesForGroup(context, getSiteId(), groupName,
                getHost(), getPort());
    }

    @Subscribe()
    public void handleCategoriesForGroupResponse(final FetchCategoryGroupResult result) {

        if (result.isSuccess()) {
            Log.d(TAG, "handleCategoriesForGroupResponse: Success");
            // Build a categoriesforgroup class for agnostic sending
            mBus.post(new CategoriesForGroupResponse(result.getResults(), result.getCategoryGroup()));
        } else {
            Log.d(TAG, "handleCategoriesForGroupResponse: Failed: " + result);
            // A failure still posts a response, built with the no-argument constructor, so
            // listeners are not left waiting.
            mBus.post(new CategoriesForGroupResponse());
        }

    }

    /**
     * Requests recommendations for the given category group.
     * A null group defaults to "od".
     *
     * @param context
     * @param group
     */
    public void requestRecommendationsForCategory(final Context context, final String group) {
        Log.d(TAG, "requestRecommendationsForCategory() called with: context = [" + context + "], group = [" + group + "]");
        // For example, a null group queries "od" and "movies" stays "movies".
        String queryGroup = (group == null) ? "od" : group;

        OnDemandServiceHelper.startFetchRecommendationsForCategory(context, mSiteId,
                queryGroup, mHost, mPort);
    }

    /**
     * Requests recommendations for the given asset within a category group.
     * A null group defaults to "od".
     *
     * @param context
     * @param group
     * @param assetId
     */
    public void requestRecommendationsForAsset(final Context context, final String group, final String assetId) {
        Log.d(TAG, "requestRecommendationsForAsset() called with: context = [" + context + "], group = [" + group + "], assetId = [" + assetId + "]");

        // The same null-to-"od" default as requestRecommendationsForCategory. The asset id is
        // passed through as a string.
        String queryGroup = (group == null) ? "od" : group;
        OnDemandServiceHelper.startFetchRecommendationsForAsset(context, mSiteId,
                queryGroup, assetId, mHost, mPort);
    }


    /**
     * New Release listener
     * @param results
     */
    @Subscribe()
    public void handleNewReleaseAssetsUpdate(final NewReleaseAssetsUpdate results) {
        // Add the assets to the cache
        updateCache(results.assets, true);
        // New-release assets are cached as summaries before the client event is posted with its
        // group.
        mBus.post(new NewReleaseUpdate(results.assets, results.group));

    }


    public void requestNewlyAdded(final Context context, final String group) {
        Log.d(TAG, "requestNewlyAdded() called with: cxt = [" + context + "], group = [" + group + "]");
        // A null group becomes an empty string for the query.
        String cgroup = group == null ? "" : group;

        // When the config has newly-added assets disabled, no request is made and no
        // NewlyAddedUpdate follows.
        if (!mNewlyAddedAssetsEnabled) {
            return;
        }

        OnDemandServiceHelper.startFetchNewlyAdded(context, mSiteId, cgroup, mHost, mPort);
    }

    @Subscribe()
    public void handleNewlyAddedAssetsUpdate(final NewlyAddedAssetsUpdate result) {
        // Now add to the cache
        updateCache(result.getAssets(), true);
        mBus.post(new NewlyAddedUpdate(result.getAssets(), result.getCategoryGroup()));

    }

    @Subscribe()
    public void handleRegistrationFailed(final RegistrationFailure result) {

        Log.d(TAG, "handleRegistrationFailed: ");
        // Registration failed, post an error message
        mBus.post(new APIAuthenticationError("Registration"));
        // Unlike handleSiteConfigFailure, this sets the error state for any RegistrationFailure,
        // whatever its code.
        mInErrorState = true;
        mErrorMsg = "Registration";
    }

    public void startAssetSearch(final Context context, final String searchText, final String group) {
        Log.d(TAG, "startAssetSearch: " + searchText);
        // The group is passed as given, with no null default.
        OnDemandServiceHelper.startSearchAssets(context, mSiteId, searchText, group, mHost, mPort);
    }

    @Subscribe()
    public void handleSearchResults(final SearchAssetsResult result) {
        Log.d(TAG, "handleSearchResults: no.Of Results:" + result.assets.size());

        // Only the asset list is forwarded. The result's other fields are not carried into the
        // client event.
        SearchAssetsUpdate search = new SearchAssetsUpdate(result.assets);

        mBus.post(search);
    }

    public void startPersonSearch(final Context context, final String searchText) {
        Log.d(TAG, "startPersonSearch: " + searchText);
        OnDemandServiceHelper.startSearchPerson(context, mSiteId, searchText, mHost, mPort);
    }


    @Subscribe()
    public void handlePeopleSearchResults(final SearchPeopleResult result) {

        Log.d(TAG, "handlePeopleSearchResults: no.Of Results:" + result.results.size());
        // The search string is forwarded with the results so listeners can match them to a query.
        SearchPeopleUpdate search = new SearchPeopleUpdate(result.searchString, result.results);
        mBus.post(search);

    }

    @Subscribe()
    public void handleFetchLogoResult(final LogoUrlResult result) {

        // The server event is copied into the client event of the same simple name from the event
        // package.
        com.telvovia.api.event.LogoUrlResult logoUrlResult = new com.telvovia.api.event.LogoUrlResult(result.getChannelName(),
                result.success(), result.getLogoUrl());

        // The URL is stored whatever the success flag says, and a later result for the same
        // channel overwrites it.
        mLogoUrlsMap.put(result.getChannelName(), result.getLogoUrl());
        mBus.post(logoUrlResult);
    }

    @Subscribe()
    public void handleProvisioningCodeResponse(final ProvisioningCodeResult result) {

        // On success, polling starts using the stored application context, the auth token from
        // initialise() and the current location. The update is posted in both cases.
        if (result.isSucessful()) {
            // Start looking for successful provisioning code
            OnDemandServiceHelper.startPollConfig(mApplication, mAuthToken, mLocation, mHost, mPort);
        }

        ProvisioningUpdate update = new ProvisioningUpdate(result.isSucessful(),
                result.getProvisioningCode(), result.getProvisioningCodeExpiry());

        mBus.post(update);

    }

    @Subscribe()
    public void handleProvisioningComplete(final ProvisioningComplete result) {

        // The location changes only on success, while the result event is posted either way.
        if (result.isSuccessful()) {
            // Phew, we provisioned
            mLocation = result.getNewLocation();
        }

        ProvisioningResult provisioningResult = new ProvisioningResult(result.isSuccessful(),
                result.getNewLocation());

        mBus.post(provisioningResult);
    }

    @Subscribe()
    public void handleActivationCodeResponse(final ActivationCodeResult result) {

        // Success carries the code and its expiry. Failure uses the other constructor with the
        // result code and reason.
        if (result.isSuccessful()) {
            ActivationCodeUpdate update = new ActivationCodeUpdate(result.isSuccessful(),
                    result.getProvisioningCode(), result.getProvisioningCodeExpiry());
            mBus.post(update);
        } else {
            ActivationCodeUpdate update = new ActivationCodeUpdate(false,
                    result.getResultCode(), result.getReason());
            mBus.post(update);
        }


    }

    public void requestDeviceActivation(final Context context, final String deviceActivationCode) {
        // Uses the auth token captured at initialise(), not a freshly read one.
        OnDemandServiceHelper.requestDeviceActivation(context, mAuthToken, deviceActivationCode, mHost, mPort);
    }

    @Subscribe()
    public void handleDeviceActivationResponse(final DeviceActivationResult result) {

        // The two branches use different constructors: duration, expiry and true on success, or
        // false, reason and reason code on failure.
        if (result.isSuccess()) {
            DeviceActivationUpdate update = new DeviceActivationUpdate(result.getDuration(), result.getExpiry(),
                    true);


            mBus.post(update);
        } else {
            DeviceActivationUpdate update = new DeviceActivationUpdate(false, result.getReason(),
                    result.getReasonCode());

            mBus.post(update);
        }

    }

    @Subscribe()
    public void handleCompendiumItemsResult(final CompendiumItemsResult result) {

        // Example: with "a" stored, a result tagged "a" posts with the third argument false. A
        // result tagged "b" posts with true and stores "b". A null tag always counts as changed,
        // so null gets stored. A failed result posts null items with both flags false.
        if (result.isSuccessful()) {
            Log.d(TAG, "handleCompendiumItemsResult: " + mCompendiumEtag + " : " + result.getEtag());
            if (result.getEtag() != null && result.getEtag().equals(mCompendiumEtag)) {
                CompendiumUpdate compendiumUpdate = new CompendiumUpdate(result.getItems(), true, false);
                mBus.post(compendiumUpdate);
            } else {
                CompendiumUpdate compendiumUpdate = new CompendiumUpdate(result.getItems(), true, true);
                mBus.post(compendiumUpdate);
                mCompendiumEtag = result.getEtag();
            }

        } else {
            CompendiumUpdate compendiumUpdate = new CompendiumUpdate(null, false, false);
            mBus.post(compendiumUpdate);

        }

    }

    /**
     * Requests the list of assets that represent a series of an asset.
     *
     * @param context
     * @param assetId
     */
    public void requestSeriesDetails(final Context context, final int assetId, String categoryGroup) {
        Log.d(TAG, "requestSeriesDetails: ");
        // On a hit, AssetSeriesRetrieved is posted synchronously. On a miss, the series service is
        // started and its reply comes back through handleSeriesUpdate.
        if (!mSeries.containsKey(assetId)) {
            SeriesDetailsService.startFetchSeries(context, assetId, mSiteId, mHost, mPort, categoryGroup);
        } else {
            mBus.post(new AssetSeriesRetrieved(assetId, mSeries.get(assetId), categoryGroup));
        }
    }

    @Subscribe()
    public void handleSeriesUpdate(final SeriesUpdate result) {

        Log.d(TAG, "handleSeriesUpdate: ");
        // The series is stored under the id the result reports, and the same id is used in the
        // posted event.
        mSeries.put(result.getSeriesId(), result.getSeries());
        mBus.post(new AssetSeriesRetrieved(result.getSeriesId(), result.getSeries(), result.getCategoryGroup()));
    }

    /**
     * Promoted category handling
     */
    public void requestPromotedCategories(final Context context, final String group) {

        // A group already in the map is answered immediately. Otherwise the service fetches it and
        // handlePromotedCategoriesUpdate posts the result.
        if (!mPromotedCategoryMap.containsKey(group)) {
            PromotedCategoryService.startFetchPromotedCategories(context, mSiteId, group, mHost, mPort);
        } else {
            mBus.post(new PromotedCategoriesRetrieved(mPromotedCategoryMap.get(group), group));
        }

    }

    @Subscribe()
    public void handlePromotedCategoriesUpdate(final PromotedCategoriesResult result) {
        Log.d(TAG, "handlePromotedCategoriesUpdate: ");
        // Relays the categories with their group and leaves mPromotedCategoryMap unchanged.
        mBus.post(new PromotedCategoriesRetrieved(result.getCategories(), result.getCategoryGroup()));
    }

    public void requestAssetsForPromotedCategories(final Context context, final String categoryGroup, final int promotedCategoryId, final int promotedCategoryIdAlt) {

        if (!mPromotedCategoryIdToAssetsMap.containsKey(promotedCategoryId)) {
            // On a miss, the service receives both category ids along with the group.
            PromotedCategoryAssetsService.startFetchPromotedCategoriyAssets(context, mSiteId, categoryGroup, promotedCategoryId, promotedCategoryIdAlt, mHost, mPort);
        } else {
            mBus.post(new PromotedCategoryAssetsRetrieved(mPromotedCategoryIdToAssetsMap.get(promotedCategoryIdAlt)));
        }

    }

    @Subscribe()
    public void handleAssetsForPromotedCategoriesUpdate(final PromotedCategoryAssetsResult result) {
        Log.d(TAG, "handleAssetsForPromotedCategoriesUpdate: ");
        // Only the asset list is forwarded. The promoted category ids are not included in the
        // event.
        mBus.post(new PromotedCategoryAssetsRetrieved(result.assets));
    }


    /**
     * Utility method to get the playback Url for an asset.
     *
     * If cache checking is disabled, the current streamer is used.
     * Otherwise the streamers are queried for cache availability and the
     * most cached one is chosen; if none qualifies and uncached playback
     * is allowed, the first streamer is used.
     * @param context
     * @param path
     * @param callback
     */
    public void getAvailablePlaybackUrlAsync(final Context context, final String path, PlaybackUrlResult callback) {
        Log.d(TAG, "getAvailablePlaybackUrlAsync() called with: movie = [" + path + "], callback = [" + callback + "]");
        // With cache checking disabled, the callback fires synchronously with the current
        // streamer's URL. With it enabled, the result arrives later on the main thread through
        // PlaybackUrlTask.onPostExecute.
        if (!context.getResources().getBoolean(R.bool.enableCacheChecking)) {
            // Disabled - bypass cache check, default to the current streamer
            String url = Streamer.toURL(getCurrentStreamer(), path);
            Log.d(TAG, "getAvailablePlaybackUrlAsync: Cache Checking Disabled - defaulting to :" + url);
            callback.onStreamerFound(url);
        } else {
            boolean enableUncached = false;
            if (mConfig != null && mConfig.getFeatures() != null) {
                // Uncached playback stays off unless the config provides features that allow it.
                enableUncached = mConfig.getFeatures().playUncachedAllowed();
            }
            PlaybackUrlTask task = new PlaybackUrlTask(context, path, mPort, enableUncached, callback);
            // The list is copied before shuffling, so mStreamingServers keeps the order that
            // currentStreamer indexes. The shuffle also makes tie-breaks and the uncached fallback
            // land on a random streamer.
            List<Streamer> streamers = new ArrayList<>(mStreamingServers);
            Collections.shuffle(streamers); // randomize the order
            task.execute(streamers.toArray(new Streamer[streamers.size()]));
        }
    }

    /**
     * Call this method if playback from the current streamer fails;
     * moves on to the next streamer.
     */
    public void onStreamerError() {
        Log.d(TAG, "onStreamerError: Streamer Failed: " + mStreamingServers.get(currentStreamer).getHost());
        // Moves round-robin through the list. For example, with three streamers, index 2 goes to
        // 3, which is past the last index, so it wraps to 0.
        currentStreamer++;
        if (currentStreamer > mStreamingServers.size() - 1) {
            currentStreamer = 0;
        }
    }

    @Subscribe()
    public void handleStreamerDiscovery(final ODStreamerDiscoveryResult event) {
        if(event.isSuccess()){
            Log.d(TAG, "handleStreamerDiscovery: Adding newly discovered streamer @ "+event.getServerAddress()+":"+event.getServerPort());
            Streamer streamer = new Streamer();
            streamer.setHost(event.getServerAddress());
            streamer.setPort(event.getServerPort());
            // The discovered streamer is prepended and selected, so the earlier current streamer
            // moves to index 1.
            mStreamingServers.add(0, streamer);
            currentStreamer = 0; //Set the current streamer to be the new one
        }
    }

    /**
     * Sends a viewing update to the server to log viewing
     * history
     *
     * @param context
     * @param state
     * @param assetType
     * @param assetId
     * @param viewingUuid
     * @param start
     */
    public void sendViewingUpdate(final Context context, final String state, final String assetType,
                                  final int assetId, final String viewingUuid, boolean start) {

        // The token is read fresh on each call rather than taken from mAuthToken.
        String authToken = AuthTokenUtils.getAuthToken(context);

        // "play_list" is reported as the movie asset type, and every other type is sent unchanged.
        String type = assetType.equals("play_list") ? ViewingUpdate.ASSET_TYPE_MOVIE : assetType;

        ViewingUpdate viewingUpdate = new ViewingUpdate(state, authToken, viewingUuid,
                assetId, type);
        Log.d(TAG, "sendViewingUpdate: " + viewingUpdate);

        OnDemandServiceHelper.sendViewingUpdate(context, viewingUpdate, mHost, mPort);

        // A start schedules the playing alarm and any other state cancels it, so only one of the
        // two is requested per call.
        if(start){
            PlayingAlarmService.scheduleAlarm(context);
        } else {
            PlayingAlarmService.cancelAlarm(context);
        }
    }


    public void sendTvViewingUpdate(final Context context, final String state, final int channelId, final String viewingUuid,
            final String contentStart,
            final String contentEnd,
            final String contentTitle, final boolean inProgress) {
        // Uses a fresh auth token, as sendViewingUpdate does.
        String authToken = AuthTokenUtils.getAuthToken(context);

        TvViewingUpdate tvViewingUpdate = new TvViewingUpdate(state, channelId, authToken, viewingUuid, contentStart, contentEnd, contentTitle);
        Log.d(TAG, "sendTvViewingUpdate: " + tvViewingUpdate);
        OnDemandServiceHelper.sendTvViewingUpdate(context, tvViewingUpdate, mHost, mPort);

        // An update in progress keeps the alarm scheduled for this channel, while a finished one
        // cancels it.
        if (inProgress) {
            TvViewingAlarmService.scheduleAlarm(context, channelId);
        } else {
            TvViewingAlarmService.cancelAlarm(context, channelId);
        }

    }

    /**
     * Updates the asset cache with the given list
     *
     * @param assets     source list
     * @param isSummary if the supplied models are summary models
     */
    private void updateCache(Collection<Asset> assets, boolean isSummary) {
        // Rules: an unknown id is stored with the given summary flag. A cached summary is replaced
        // by a full model that inherits the cached price, in-app item and purchase duration. Any
        // other combination keeps the cached entry. Example: a summary of asset 7 is cached, then
        // handleAssetUpdate's full model replaces it while keeping the summary's price.
        for (Asset asset : assets) {

            if (!mAssets.containsKey(asset.getId())) {
                asset.setIsSummary(isSummary);
                mAssets.put(asset.getId(), asset);
            } else {
                // See what we had
                Asset current = mAssets.get(asset.getId());
                // If the cached asset is only a summary and the new one is a full
                // model, replace it
                if (current.isSummary() && !isSummary) {
                    // Keep the cached purchase details
                    asset.setIsSummary(false);
                    asset.setPrice(current.getPrice());
                    asset.setInAppItem(current.getInAppItem());
                    asset.setPurchaseDuration(current.getPurchaseDuration());
                    mAssets.put(asset.getId(), asset);
                }
            }
        }
    }


    public void fetchChannels(final Context context) {
        Log.d(TAG, "fetchChannels() called with: cxt = [" + context + "]");
        // The fetch uses the current site id, host and port. No handler in this class consumes its
        // result.
        OnDemandServiceHelper.startFetchChannels(context, mSiteId, mHost, mPort);
    }

    /**
     * Callback for getAvailablePlaybackUrlAsync. A request produces one of these calls, or none
     * when the asynchronous callback has been reclaimed first.
     */
    public interface PlaybackUrlResult {
        void onStreamerFound(String url);
        void streamUnavailable();
    }

    /**
     * Asynchronous streamer query task - when streamer is found
     * passes the URL back via the given callback.
     *
     * A weak reference to the Context is retained
     */
    private static final class PlaybackUrlTask extends AsyncTask<Streamer, Void, String> {
        /**
         * A soft reference lets the callback be reclaimed under memory pressure, in which case
         * onPostExecute delivers nothing.
         */
        final SoftReference<PlaybackUrlResult> callbackRef;
        /**
         * Once the context is cleared, doInBackground skips every remaining streamer.
         */
        final WeakReference<Context> context;
        final String movie;
        final int port;
        final boolean enableUncached;

        PlaybackUrlTask(Context cxt, String movie, int port, boolean enableUncached, PlaybackUrlResult callback) {
            this.callbackRef = new SoftReference<>(callback);
            this.movie = movie;
            this.context = new WeakReference<>(cxt);
            this.port = port;
            this.enableUncached = enableUncached;
        }

        /**
         * Picks the streamer reporting the highest cached percentage among those at or above the
         * fullyCachedPercentage resource, or among all of them when uncached playback is enabled.
         * Example: with a threshold of 100 and uncached off, A at 100 and B at 80 pick A. With
         * uncached on, A at 40 and B at 60 pick B. Ties keep the earlier streamer in the shuffled
         * order.
         */
        @Override
        protected String doInBackground(final Streamer... streamers) {
            // Starting below zero lets a streamer reporting 0% still be picked when uncached
            // playback is allowed.
            float percentage = -0.1f;
            Streamer selected = null;

            for (Streamer s : streamers) {
                if (context.get() == null) {
                    continue;
                }
                int minimumPercentCached = context.get().getResources().getInteger(R.integer.fullyCachedPercentage);
                Log.d(TAG, "doInBackground: minimumPercentCached:"+minimumPercentCached+" enableUncachedContent:"+enableUncached);
                // The query runs on the background thread, one streamer at a time. A null response
                // skips that streamer.
                CacheResponse cr = LocalApiKt.getLocalCacheApi().getCacheAmountForStream(context.get(), movie, s.getHost(), port);
                if (cr != null) {
                    Log.d(TAG, "doInBackground: name:"+cr.getName()+" percentage:"+cr.getPercentage());
                    float newP = cr.getPercentage();

                    if (newP >= minimumPercentCached || enableUncached) {
                        if (newP > percentage) {
                            percentage = newP;
                            selected = s;
                        }
                    }
                }
            }

            if (selected != null) {
                Log.d(TAG, "most cached streamer "+selected.getHost()+" , with "+percentage+"% Cached");
                return Streamer.toURL(selected, movie);
            } else {
                // No cache info returned, but want uncached content, default to first streamer
                if (enableUncached && streamers.length > 0) {
                    Log.d(TAG, "Unable to get cache status and enableUncachedContent: true, default to first streamer");
                    return Streamer.toURL(streamers[0], movie);
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String s) {
            // Runs on the main thread. A null URL calls streamUnavailable and any other value
            // calls onStreamerFound.
            final PlaybackUrlResult callback = callbackRef.get();
            if (callback != null) {
                if (s == null) {
                    callback.streamUnavailable();
                }  else {
                    callback.onStreamerFound(s);
                }
            }
        }
    }

}
