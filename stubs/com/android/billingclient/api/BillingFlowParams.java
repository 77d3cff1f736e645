// Stand-in for the Play billing client (com.android.billingclient.api), a store service that is not rebuilt here:
// only the members the project calls. Its client answers unpaid: billing is unavailable and nothing was bought.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
