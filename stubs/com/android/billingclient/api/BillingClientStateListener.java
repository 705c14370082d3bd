// Stand-in for Google Play Billing 1.2 (not served here); see BillingClient.
package com.android.billingclient.api;

/** Hears the result of BillingClient.startConnection. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
