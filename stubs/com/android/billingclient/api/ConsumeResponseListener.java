// Stand-in for Google Play Billing 1.2 (not served here); see BillingClient.
package com.android.billingclient.api;

/** Hears the result of BillingClient.consumeAsync. */
public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
