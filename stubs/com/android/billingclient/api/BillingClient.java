// Stand-in for Google Play Billing 1.2 (com.android.billingclient:billing, not served here): only what
// com.telvovia.ondemand.BillingManager calls. It answers unpaid: setup succeeds, but no purchase is ever
// made (a billing flow ends as USER_CANCELED) and none is ever owned (queries answer OK with no purchases).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/** The billing client. Answers arrive on the main thread, as from the Play Store service. */
public class BillingClient {

    /** Response codes (1.x passes them as plain ints). */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types. */
    public @interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    /** The flow is shown and left without paying: the listener hears USER_CANCELED. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    /** Nothing is owned, so there is nothing to consume. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(mReady ? BillingResponse.ITEM_NOT_OWNED : BillingResponse.SERVICE_DISCONNECTED, purchaseToken);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(mReady ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED,
                new ArrayList<Purchase>());
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(mReady ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED,
                        new ArrayList<Purchase>());
            }
        });
    }
}
