/*
 * Bridges the purchase service and the app's event bus. Requests to start, finalise or cancel a
 * transaction and to fetch purchases go to PurchaseService with the site id, device id, host and
 * port captured at construction. The replies return as bus events, which the @Subscribe handlers
 * turn into success or failure events for other listeners. A TransactionCache holds fetched
 * purchases, and the query methods read it to decide whether the pay wall applies, whether an
 * asset or TV channel group may be played, and whether an app is excluded from the pay wall. The
 * constructor registers with the default EventBus, so destroy should be called to unregister.
 */
package com.telvovia.api.service.client;

import android.content.Context;
import android.util.Log;

import com.telvovia.api.data.AppConfig;
import com.telvovia.api.data.Config;
import com.telvovia.api.data.Purchase;
import com.telvovia.api.data.purchase.PayWall;
import com.telvovia.api.service.purchase.PurchaseService;
import com.telvovia.api.service.purchase.event.GetPurchasesResponse;
import com.telvovia.api.service.purchase.event.StartTransactionFailure;
import com.telvovia.api.service.purchase.event.StartTransactionResult;
import com.telvovia.api.service.purchase.event.StartTransactionSuccess;
import com.telvovia.api.service.purchase.event.TransactionFailed;
import com.telvovia.api.service.purchase.event.TransactionManagerStatus;
import com.telvovia.api.service.purchase.event.TransactionStatusResponse;
import com.telvovia.api.service.purchase.event.TransactionSucceeded;

import java.util.Collection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TransactionManager {

    /**
     * Comes from config.getLauncherPayWall() and may be null, which isAppPaywalled treats as no
     * pay wall for any app.
     */
    private PayWall mPayWallConfig;
    /**
     * True only when a pay wall config exists with at least one price; isPayWallActive returns
     * false whenever this is false.
     */
    private boolean mHasPayWall;

    private EventBus mBus;
    private Context mCtx;

    /**
     * The config id as text, sent with every PurchaseService request together with the device id,
     * host and port.
     */
    private String mSiteId;
    private String mDeviceId;
    private String mHost;
    private int mPort;
    private TransactionCache mCache;


    /**
     * Chosen in the constructor from the configured applications; stays -1 when no application has
     * the matched package name.
     */
    private int mDefaultPlayerAppId = -1;

    public TransactionManager(Context context,
                              Config config,
                              String deviceId,
                              String hostUrl,
                              int portNumber
    ) {
        // The process-wide default bus carries both the reply events this class subscribes to and
        // the result events it posts.
        mBus = EventBus.getDefault();
        mCtx = context;
        mPayWallConfig = config.getLauncherPayWall();

        Log.d("TransactionManager", "TransactionManager: PayWall Config: "+mPayWallConfig);

        mHost = hostUrl;
        mPort = portNumber;

        // For example, a config id of 42 becomes "42".
        mSiteId = String.valueOf(config.getId());
        mDeviceId = deviceId;

        // A null config, a null price list or an empty price list all leave the pay wall off.
        mHasPayWall = !(mPayWallConfig == null || mPayWallConfig.getPrices() == null ||
                mPayWallConfig.getPrices().size() <= 0 );

        boolean admin = "admin".equals(config.getBillingModel().getChargeMode());
        boolean manager = "pms".equals(config.getBillingModel().getChargeMode());

        mCache = new TransactionCache();

        // Registering before the purchase fetch at the end of the constructor lets a reply posted
        // on this bus reach handleGetPurchases.
        mBus.register(this);

        // Loads transactions into the cache so the query methods have data before the first server
        // reply.
        mCache.refreshTransactions(mCtx);

        // First player app found, used when no primary player is configured
        int firstPlayerAppId = -1;
        // Only entries with this package name count. The first primary one wins and stops the
        // scan; otherwise the first match is kept. Matches 5 (not primary) then 9 (primary) give
        // 9; matches 5 and 7, neither primary, give 5.
        for (AppConfig appConfig : config.getApplications()) {
            if (!"com.telvovia.ondemand.leanback".equals(appConfig.getPackageName())) {
                continue;
            }
            if (firstPlayerAppId == -1) {
                firstPlayerAppId = appConfig.getAppId();
            }
            if (appConfig.isPrimary()) {
                mDefaultPlayerAppId = appConfig.getAppId();
                break;
            }
        }

        // Falls back to the first matching app, or keeps -1 if there was none.
        if (mDefaultPlayerAppId == -1) {
            mDefaultPlayerAppId = firstPlayerAppId;
        }

        // Starts the purchase fetch; the answer arrives later as a GetPurchasesResponse.
        updatePayments();

    }


    /**
     * Asynchronous: the result comes back through handleGetPurchases, which replaces the cache
     * only on success.
     */
    public void updatePayments() {
        PurchaseService.startGetPurchases(mCtx, mSiteId, mDeviceId, mHost, mPort);
    }

    /**
     * Empties the cache; canPlay and canPlayTvChannelGroup then return false until purchases are
     * loaded again.
     */
    public void resetAllTransactions() {
        mCache.deleteAll(mCtx);
    }

    /**
     * Passes an empty string as the fifth argument; the reply arrives as a StartTransactionResult
     * handled below.
     */
    public void createTransaction(
            Context c,
            String resourceId,
            String resourceType
    ) {
        PurchaseService.startBeginTransaction(c, mSiteId, resourceType, resourceId,
                "", mDeviceId, mHost, mPort);
    }

    /**
     * Asks for the transaction's status using the nonce; the reply is handled by
     * handleGetTransactionStatus.
     */
    public void finalisePurchase(Context c,
            String transactionId,
            String nonce) {
        PurchaseService.startGetTransactionStatusWithToken(c, mSiteId, transactionId,
                mDeviceId, nonce, mHost, mPort);
    }

    public void cancelPurchase(Context c,
                                 String transactionId){
        PurchaseService.cancelTransaction(c,
                                          mSiteId,
                                          transactionId,
                                          mDeviceId,
                                          mHost,
                                          mPort);
    }

    /**
     * Has three outcomes. Success posts the transaction id and gateway. Failure with a response
     * body uses its message for both text fields. Failure without a body uses the raw response
     * string instead. Both failure cases carry the response code.
     */
    @Subscribe
    public void handleStartTransactionResult(StartTransactionResult result) {
        Log.d("TransactionManager", "handleStartTransactionResult:" + this.toString() + " : " + result);

        if (result.isSuccess()) {
            int transactionId = result.getResponse().getTransactionId();
            mBus.post(new StartTransactionSuccess("", transactionId, result.getResponse().getGateway()));
        }  else if (result.getResponse()!=null) {
            mBus.post(new StartTransactionFailure(result.getResponse().getMessage(),
                    result.getResponse().getMessage(),
                    result.getResponseCode()));
        }else {
            mBus.post(new StartTransactionFailure(result.getResponseString(),
                            result.getResponseString(),
                            result.getResponseCode()));
        }
    }

    /**
     * The cache is replaced only on success, but the status is posted either way so listeners
     * learn whether the fetch worked.
     */
    @Subscribe
    public void handleGetPurchases(GetPurchasesResponse event) {
        Log.d("TransactionManager", "handleGetPurchases: ");
        if (event.isSuccess()) {
            mCache.refresh(mCtx, event.getPurchases());
        }
        mBus.post(new TransactionManagerStatus(event.isSuccess()));
    }

    /**
     * Both the request and the transaction itself must succeed. On success purchases are fetched
     * again, so the cache later includes the new purchase.
     */
    @Subscribe
    public void handleGetTransactionStatus(TransactionStatusResponse event) {
        if (event.isSuccess() && event.getTransactionStatus().isSuccess()) {

            updatePayments();

            mBus.post(new TransactionSucceeded(event.getTransactionStatus()));
        } else {
            mBus.post(new TransactionFailed(event.getResponseCode(),
                    event.getResponseString(),
                    event.getTransactionStatus()));
        }
    }

    /**
     * No config gives false, and a config without exclusions gives true. Otherwise it returns
     * false only if appId is listed. With excluded ids 3 and 8, appId 8 gives false and appId 4
     * gives true.
     */
    public boolean isAppPaywalled(int appId){
        if (mPayWallConfig == null) {
            Log.d("TransactionManager", "isAppPaywalled: No Paywall config");
            return false;
        }
        if ((mPayWallConfig.getExcludedApplications() == null) || mPayWallConfig.getExcludedApplications().size() == 0){
            Log.d("TransactionManager", "isAppPaywalled: no Excluded Apps so paywalled");
            return true;
        }

        for (AppConfig appConfig : mPayWallConfig.getExcludedApplications()){
            if (appConfig.getAppId() == appId){
                Log.d("TransactionManager", "isAppPaywalled: excluded - Yes "+appConfig.toString());
                return false;
            }else{
                Log.d("TransactionManager", "isAppPaywalled: Not Excluded so yes: "+appConfig.toString() );
            }
        }

        return true;
    }

    /**
     * Without a priced pay wall it returns false. With no cached "paywall" purchases it returns
     * true. Otherwise it returns false as soon as one of them is active in the cache.
     */
    public boolean isPayWallActive(Context c){
        if (!mHasPayWall) {
            return false;
        }

        Collection<Purchase> payWallPurchases = mCache.getPurchases(c, "paywall");

        if ((payWallPurchases == null) || payWallPurchases.size() == 0){
            return true;
        }


        for (Purchase purchase : payWallPurchases){
            if (mCache.isActivePurchase(c, purchase.getType(), purchase.getId())){
                return false;
            }
        }

        return true;

    }

    /**
     * Only ids present among cached "asset" purchases are considered. The cache's activity check
     * on the first match decides the result.
     */
    public boolean canPlay(Context c, int assetId){
        Log.d("TransactionManager",
                "canPlay() called with: c = [" + c + "], assetId = [" + assetId + "]");
        Collection<Purchase> assets = mCache.getPurchases(c, "asset");

        if (assets == null || assets.size() == 0){
            return false;
        }

        for (Purchase asset : assets){
            if (asset.id == assetId){
                return mCache.isActivePurchase(c, "asset", assetId);
            }
        }

        return false;
    }
	
	/**
	 * The same check as canPlay, applied to purchases of type "tv_chan_group".
	 */
	public boolean canPlayTvChannelGroup(Context c, int tvChannelGroupId){
        Log.d("TransactionManager",
                "canPlayTvChannelGroup() called with: c = [" + c + "], tvChannelGroupId = [" + tvChannelGroupId + "]");
        Collection<Purchase> assets = mCache.getPurchases(c, "tv_chan_group");

        if (assets == null || assets.size() == 0){
            return false;
        }

        for (Purchase asset : assets){
            if (asset.id == tvChannelGroupId){
                return mCache.isActivePurchase(c, "tv_chan_group", tvChannelGroupId);
            }
        }

        return false;
    }

    /**
     * Checks registration first, so a second call does nothing; after this no handler here
     * receives events.
     */
    public void destroy() {
        if (mBus != null) {
            if (mBus.isRegistered(this)) {

                mBus.unregister(this);
            }
        }

    }

    /**
     * Reloads transactions into the cache with the given context, the same step the constructor
     * takes.
     */
    public void refresh(Context context){
        mCache.refreshTransactions(context);
    }

}
