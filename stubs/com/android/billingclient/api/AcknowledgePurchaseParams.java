// Stand-in for the Play billing client (com.android.billingclient.api), a store service that is not rebuilt here:
// only the members the project calls. Its client answers unpaid: billing is unavailable and nothing was bought.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
