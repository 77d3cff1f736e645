// Stand-in for the Play billing client (com.android.billingclient.api), a store service that is not rebuilt here:
// only the members the project calls. Its client answers unpaid: billing is unavailable and nothing was bought.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {}
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {}
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Unlike Play's builder, which throws when no purchases listener was set or pending
         * purchases were not enabled, this build checks nothing and ignores the context.
         */
        public BillingClient build() {
            return new UnavailableBillingClient(listener);
        }
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    /**
     * The client of a device where billing is unavailable. Like Play's client, it answers on the
     * main thread.
     */
    private static final class UnavailableBillingClient extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private final Handler mainThread = new Handler(Looper.getMainLooper());

        UnavailableBillingClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        private static BillingResult unavailable() {
            return BillingResult.newBuilder().setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE).build();
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            // Always answers BILLING_UNAVAILABLE and never calls onBillingServiceDisconnected,
            // whereas Play's client connects to the store service.
            mainThread.post(() -> stateListener.onBillingSetupFinished(unavailable()));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
            mainThread.post(() -> responseListener.onSkuDetailsResponse(unavailable(), null));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            BillingResult result = unavailable();
            if (listener != null) mainThread.post(() -> listener.onPurchasesUpdated(result, null));
            return result;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(unavailable(), new ArrayList<Purchase>());
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
            mainThread.post(() -> responseListener.onAcknowledgePurchaseResponse(unavailable()));
        }
    }
}
