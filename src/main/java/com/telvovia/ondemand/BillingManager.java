package com.telvovia.ondemand;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.telvovia.api.ODServiceManager;
import com.telvovia.api.service.client.TransactionManager;
import com.telvovia.api.service.purchase.event.StartTransactionFailure;
import com.telvovia.api.service.purchase.event.StartTransactionSuccess;
import com.telvovia.api.service.purchase.event.TransactionStatusResponse;
import com.telvovia.ondemand.util.NetworkUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

/**
 * BillingManager is a wrapper class for handling all the in-app billing related interactions with BillingClient
 * (such as consuming purchases, initiating purchase flow and etc).
 *
 * <p>Note that if the underlying {@link BillingClient} is not ready then any interaction with the BillingManager will
 * first start the service connection and will be executed later, when the {@link BillingClient} is ready.
 *</p>
 * <p> The BillingManager also acts as a wrapper to ODService so it implements various ODService's event
 * handlers to check for the right transaction status.
 *</p>
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    private static final String LAST_IAP_TRANSACTION_ID = "LAST_IAP_TRANSACTION_ID";

    private static final String LAST_IAP_SKU = "LAST_IAP_SKU";

    /* Id of the asset being purchased */
    private String mAssetId = null;

    private String mTransactionType = null;

    /* Sku id of currently processing payment */
    private String mSku = null;

    private Activity mActivity;

    private EventBus mBus = EventBus.getDefault();

    private BillingClient mBillingClient;

    /* Listener notified when a purchase completes successfully */
    private PurchasesUpdatedListener mPurchaseUpdatedListener;

    private NetworkUtils mNetUtils;

    /* Caching transaction id for later reference */
    private String mTransactionId = null;

    /* Caching purchase token for later reference */
    private String mPurchaseToken = null;

    /* A value denoting the connection status */
    private boolean mIsConnected = false;

    /* Stores the result code of the service connection setup */
    private int mBillingClientResponseCode = -1;

    /* True if the service is connected successfully */
    private boolean mIsServiceConnected;


    /**
     * Registers this object on the event bus and the network listener, and opens a billing
     * connection. The owner must call destroy() to undo all three.
     */
    public BillingManager(Activity activity, final PurchasesUpdatedListener purchaseListener) {
        Log.d(TAG, "Creating Billing client.");

        mActivity = activity;

        mPurchaseUpdatedListener = purchaseListener;

        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();

        mBus.register(this);

        /* Network connectivity monitoring */
        mNetUtils = new NetworkUtils(mActivity, new NetworkUtils.NetworkStatusListener() {
            @Override
            public void onNetworkAvailable() {

                Log.d(TAG, "onNetworkAvailable");

                // mIsConnected gates every server and billing call below, and they return silently
                // while it is false. This callback reruns them, so work skipped while offline is
                // picked up here.
                mIsConnected = true;

                /* Get unconsumed purchases from last iap transaction (if any) */
                queryPurchases();

                /* Try to recheck the iap transaction after getting the purchase token from payment gateway */
                checkTransactionStatus();
            }

            @Override
            public void onNetworkUnavailable() {

                Log.d(TAG, "onNetworkUnavailable");

                mIsConnected = false;
            }
        });

        mNetUtils.registerNetworkStatusListener();

        Log.d(TAG, "Starting setup.");

        // If the network callback has not set mIsConnected yet, this queryPurchases returns at
        // once. The onNetworkAvailable path then does the query.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                queryPurchases();
            }
        });
    }

    /**
     * Notifies when purchases get updated asynchronously, for e.g a new purchase
     *
     * @param responseCode {@link BillingClient.BillingResponse} A BillingResponse result denoting the result of the operation
     * @param purchases    The list of purchases
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

        if (responseCode == BillingClient.BillingResponse.OK) {
            Log.i(TAG, "onPurchasesUpdated() - purchase success");


            // Each iteration overwrites mPurchaseToken, so later retries of checkTransactionStatus
            // see only the last purchase's token.
            for (Purchase purchase : purchases) {

                /* Cache the token, it is sent to the server to finalise the transaction */
                mPurchaseToken = purchase.getPurchaseToken();

                /* Consume purchase from BillingClient */
                consumeAsync(mPurchaseToken);

                /* Start checking the transaction status via our API */
                checkTransactionStatus();
            }

            /* Propagate the purchase event to its registered listeners */
            mPurchaseUpdatedListener.onPurchasesUpdated(responseCode, purchases);

        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {

            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");

            // This does nothing until the server has returned a transaction id, or while offline.
            cancelTransaction();

        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {

            Log.w(TAG, "onPurchasesUpdated() - already own item " + mSku);

            /* Stop transaction */
            cancelTransaction();

            /* Consume the previously owned purchases so the item can be bought again */
            queryPurchaseHistoryAsync();

        } else {

            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);

            cancelTransaction();
        }
    }


    /**
     * Starts the purchase flow, this method should be invoked in response to a user action, for e.g a button click.
     *
     * @param assetId id of currently selected asset
     * @param sku     A unique id for the item being purchased via in-app billing
     * @param transactionType type of the transaction created on the server side
     */

    public void initiatePurchaseFlow(final int assetId, final String sku, String transactionType) {

        // The server transaction and the billing flow start independently. The purchase token can
        // arrive before the transaction id, and finalising only happens on a later
        // checkTransactionStatus call.
        Log.d(TAG, "initiatePurchaseFlow: assetId: " + assetId + ", sku: " + sku);

        /* to be used in various callbacks */
        mSku = sku;

        mAssetId = Integer.toString(assetId);

        mTransactionType = transactionType;

        startTransaction();

        /* launch the billing flow */
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow");

                try {

                    // The SkuDetails is built locally from only type and productId. For sku
                    // "group_1" this gives {"type":"inapp","productId":"group_1"}. The sku goes in
                    // unescaped, so a quote or backslash in it ends in the JSONException branch.
                    String str = "{\"type\":\"inapp\",\"productId\":\"%s\"}";

                    SkuDetails skuObj = new SkuDetails(String.format(str, sku));

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuObj).build();

                    mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                }
                catch (JSONException e) {
                    // No billing flow is launched on this path.
                    e.printStackTrace();
                }
            }
        });
    }

    /* 1. Start a transaction from the server side............................................*/
    private void startTransaction() {

        // mAssetId is null until initiatePurchaseFlow runs. An offline skip is retried by
        // onNetworkAvailable through checkTransactionStatus.
        if (mAssetId == null || !mIsConnected)
            return;

        Log.d(TAG, "startTransaction: assetId: " + mAssetId);

        ODServiceManager.instance().getTransactionManager().createTransaction(mActivity, mAssetId, mTransactionType);
    }

    /* Only stops currently being started transaction */
    private void cancelTransaction() {

        // There is nothing to cancel until the server has returned a transaction id.
        if (mTransactionId == null || !mIsConnected)
            return;

        Log.d(TAG, "cancelTransaction: transactionId: " + mTransactionId);

        ODServiceManager.instance().getTransactionManager().cancelPurchase(mActivity, mTransactionId);
    }


    /* Finalising the transaction on the server side after successful payment.............*/
    private void checkTransactionStatus() {

        /* We did not start our transaction yet? just restart it then */
        if (mTransactionId == null && mTransactionType != null) {

            startTransaction();
            return;
        }

        // Finalising needs both the server transaction id and the billing purchase token.
        if (mTransactionId == null || mPurchaseToken == null || !mIsConnected)
            return;

        Log.d(TAG, "checkTransactionStatus: transactionId: " + mTransactionId);

        // The server's answer arrives as a TransactionStatusResponse on the event bus.
        ODServiceManager.instance().getTransactionManager().finalisePurchase(mActivity, mTransactionId, mPurchaseToken);
    }


    /* 2. Handle the response of startTransaction, this will provide us transaction id............*/
    @Subscribe
    public void handleStartTransactionSuccess(StartTransactionSuccess e) {

        /* We have transaction id, we'll need it later so save for reference */
        mTransactionId = Integer.toString(e.getTransactionId());

        Log.d(TAG, "handleStartTransactionSuccess: transactionId: " + mTransactionId);

        /* Save this info in case a crash killed the app before we completed the transaction */
        saveLastIapTransaction();
    }

    @Subscribe
    public void handleStartTransactionFailure(StartTransactionFailure e) {

        /* API call failed? no worries, we still have the assetId to restart the transaction */
        Log.d(TAG, "handleStartTransactionFailure: retry startTransaction");

        // This retries at once with no delay or limit. It stops only when startTransaction returns
        // early (offline or no asset id) or on success.
        startTransaction();
    }


    /* Handle the transaction status returned by the server */
    @Subscribe
    public void handleTransactionStatusResponse(TransactionStatusResponse e) {

        e.getTransactionStatus();

        if (e.getTransactionStatus() != null) {

            Log.d(TAG, "handleTransactionStatusResponse: " + e.getTransactionStatus().toString());

            // Any status other than "approved" leaves the saved record in place, so the next
            // purchase query can resume it.
            if (e.getTransactionStatus().status.equals("approved")) {

                /* Clear last iap */
                clearLastIapTransaction();

                /* Finally a green light on things, we are all good! and ready to get the purchases */
                getPurchases();
            }
        }
        /* Server error */
        else {

            Log.e(TAG, "handleTransactionStatusResponse: " + e.getResponseString());

            /* Recheck the status of the transaction */

            checkTransactionStatus();
        }
    }


    /* Release all the resources */
    public void destroy() {

        Log.d(TAG, "Destroying the manager.");

        // Unregister first so no bus event reaches a manager whose billing client is being ended.
        mBus.unregister(this);

        // The client is ended and nulled only when ready; otherwise mBillingClient stays non-null.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        if (mNetUtils != null)
            mNetUtils.unregisterNetworkStatusListener();
    }


    /**
     * Handles the consumption of the purchase
     *
     * @param purchaseToken the purchase token of the item to consume.
     */
    public void consumeAsync(final String purchaseToken) {

        // This is the listener for the consume response, which is called when the consume step is finished
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String outToken) {

                // The consume result is only logged. An unconsumed purchase is consumed again by
                // the next queryPurchases.
                Log.d(TAG, "onConsumeFinished: responseCode: " + responseCode);
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        });
    }

    /**
     * This is -1 until billing setup finishes, then holds the last setup result, including
     * failures.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /* Checks for any unconsumed purchases to consume */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {

        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {

            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");

            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        if (result.getPurchasesList().size() > 0) {

            Log.d(TAG, "Number of unconsumed purchases: " + result.getPurchasesList().size());

            // This replaces the in-memory id and sku with the saved pair, or with null when
            // nothing was saved.
            mTransactionId = getLastIapTransactionId();
            mSku = getLastIapSku();

            for (Purchase purchase : result.getPurchasesList()) {

                /* Does the last iap transaction exist and its sku match? Meaning the app was suddenly force-closed before finishing the transaction */
                if ((mTransactionId != null & mSku != null) && purchase.getSku().equals(mSku)) {

                    Log.d(TAG, "Found unconsumed purchase matched the last saved SKU: " + mSku);

                    // The token is taken only for the purchase matching the saved sku, so
                    // checkTransactionStatus finalises that saved transaction.
                    mPurchaseToken = purchase.getPurchaseToken();

                    // Consume the purchase
                    consumeAsync(mPurchaseToken);

                    // Finalise the interrupted transaction
                    checkTransactionStatus();
                }
                /* Consume it regardless */
                else {

                    /* Consume purchase from BillingClient */
                    Log.d(TAG, "Found unconsumed purchase, consume it");
                    // Purchases not matching the saved sku are consumed without being reported to
                    // the server.
                    consumeAsync(purchase.getPurchaseToken());
                }
            }
        }
    }


    /**
     * Queries the inventory. This will query all the purchases in the user's account and handle the result in
     * {@link #onQueryPurchasesFinished}
     */
    public void queryPurchases() {

        if (!mIsConnected)
            return;

        Log.d(TAG, "queryPurchases");

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                    Log.i(TAG, "queryPurchases() success");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " + result.getResponseCode());
                }

                onQueryPurchasesFinished(result);
            }
        });
    }

    /**
     * Queries the user purchase history asynchronously and consumes the found purchases
     */
    private void queryPurchaseHistoryAsync() {

        if (!mIsConnected)
            return;

        Log.d(TAG, "queryPurchaseHistoryAsync");

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                final long time = System.currentTimeMillis();

                final PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener() {

                    @Override
                    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {

                        // Every history entry returned is consumed.
                        Log.i(TAG, "Querying purchases history elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                        if (responseCode == BillingClient.BillingResponse.OK) {

                            for (Purchase purchase : purchasesList) {
                                Log.d(TAG, "Consuming purchase for SKU: " + purchase.getSku());
                                consumeAsync(purchase.getPurchaseToken());
                            }
                        }
                    }
                };

                mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, listener);
            }
        });
    }

    /**
     * The success runnable runs only when the result is OK. The response code is stored for every
     * result.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {

                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

                if (billingResponseCode == BillingClient.BillingResponse.OK) {

                    mIsServiceConnected = true;

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }

                // This is stored after the runnable runs, so inside executeOnSuccess
                // getBillingClientResponseCode still returns the previous value.
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect happens here; the next executeServiceRequest starts one.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * While disconnected, the request becomes the setup-success callback. If setup fails, the
     * request is dropped. Each call made while disconnected starts its own connection attempt.
     */
    private void executeServiceRequest(Runnable runnable) {

        if (mIsServiceConnected) {
            runnable.run();
        }

        // If billing service was disconnected, we try to reconnect 1 time.
        else {
            startServiceConnection(runnable);
        }
    }

    private String getLastIapTransactionId() {

        return PreferenceManager.getDefaultSharedPreferences(mActivity).getString(LAST_IAP_TRANSACTION_ID, null);
    }

    private String getLastIapSku() {

        return PreferenceManager.getDefaultSharedPreferences(mActivity).getString(LAST_IAP_SKU, null);
    }

    /**
     * This persists the id and sku pair so onQueryPurchasesFinished can resume a transaction after
     * the process dies. apply() writes to disk asynchronously.
     */
    private void saveLastIapTransaction() {

        PreferenceManager.getDefaultSharedPreferences(mActivity)
                .edit()
                .putString(LAST_IAP_TRANSACTION_ID, mTransactionId)
                .putString(LAST_IAP_SKU, mSku)
                .apply();
    }

    /**
     * Clearing the token stops a later checkTransactionStatus from finalising the same transaction
     * again.
     */
    private void clearLastIapTransaction() {

        /* PurchaseToken is a one time used item for one transaction id */
        mPurchaseToken = null;

        PreferenceManager.getDefaultSharedPreferences(mActivity)
                .edit()
                .remove(LAST_IAP_TRANSACTION_ID)
                .remove(LAST_IAP_SKU)
                .apply();
    }

    private void getPurchases() {

        /* Refresh the purchases from the server */
        TransactionManager manager = ODServiceManager.instance().getTransactionManager();

        // The transaction manager may be null, in which case no refresh is requested.
        if (manager != null) {
            manager.updatePayments();
        }
    }
}
