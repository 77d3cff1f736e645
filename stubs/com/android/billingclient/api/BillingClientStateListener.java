// Stand-in for the Play billing client (com.android.billingclient.api), a store service that is not rebuilt here:
// only the members the project calls. Its client answers unpaid: billing is unavailable and nothing was bought.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
