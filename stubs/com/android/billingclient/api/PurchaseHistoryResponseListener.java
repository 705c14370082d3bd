// Stand-in for Google Play Billing 1.2 (not served here); see BillingClient.
package com.android.billingclient.api;

import java.util.List;

/** Hears the result of BillingClient.queryPurchaseHistoryAsync. */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
