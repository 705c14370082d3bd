// Stand-in for Google Play Billing 1.2 (not served here); see BillingClient.
package com.android.billingclient.api;

/** What a billing flow sells. */
public class BillingFlowParams {
    private SkuDetails mSkuDetails;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
