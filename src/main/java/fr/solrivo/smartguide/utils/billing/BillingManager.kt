/*
 * Wraps a Play Billing client for in-app products. start connects and queries product details,
 * launchBilling opens the purchase flow, and the client reports results back through
 * onPurchasesUpdated. Purchase lists, whether from a purchase or from restorePurchases, are saved
 * as JSON in SharedPref under "boughtProducts", unacknowledged purchased items are acknowledged,
 * and every registered BillingInterface is notified. getBoughtProducts and isProductBought read
 * that saved list back, so ownership checks reflect only what was last stored. A listener must be
 * added before start or a purchase to hear its outcome.
 */
package fr.solrivo.smartguide.utils.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fr.solrivo.smartguide.utils.SharedPref
import java.lang.reflect.Type

class BillingManager(private var activityContext: Activity) : PurchasesUpdatedListener {

    /**
     * Built once in init with this manager as its PurchasesUpdatedListener, so every purchase
     * result arrives in onPurchasesUpdated.
     */
    internal var billingClient: BillingClient
    /**
     * Listeners are notified in insertion order. Duplicates are not filtered, so a listener added
     * twice gets each callback twice.
     */
    internal var billingInterfaces: ArrayList<BillingInterface> = ArrayList()

    init {
        billingClient = BillingClient.newBuilder(activityContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    /**
     * Connects asynchronously. On an OK setup it queries INAPP details for inAppIds and hands them
     * to the listeners; a failed setup goes to onBillingClientError, and a failed query or a null
     * list goes to onProductReceivedError.
     */
    fun start(inAppIds: List<String>) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val skuParam = SkuDetailsParams.newBuilder()
                    skuParam.setSkusList(inAppIds).setType(BillingClient.SkuType.INAPP)
                    billingClient.querySkuDetailsAsync(skuParam.build())
                    { result: BillingResult, list: MutableList<SkuDetails>? ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                            for (bi in billingInterfaces) bi.onProductReceived(list)
                        } else {
                            for (bi in billingInterfaces) bi.onProductReceivedError()
                        }
                    }
                } else {
                    for (bi in billingInterfaces) bi.onBillingClientError()
                }
            }

            // A lost connection is reported to listeners as a product lookup error, and no
            // reconnection is attempted here.
            override fun onBillingServiceDisconnected() {
                for (bi in billingInterfaces) bi.onProductReceivedError()
            }
        })
    }

    fun addBillingListener(billingInterface: BillingInterface) {
        billingInterfaces.add(billingInterface)
    }

    fun removeBillingListener(billingInterface: BillingInterface) {
        billingInterfaces.remove(billingInterface)
    }

    /**
     * The flow is launched inside runOnUiThread on the activity, so callers on other threads can
     * use this method.
     */
    fun launchBilling(skuDetails: SkuDetails) {
        val billingFlowParams: BillingFlowParams =
            BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        activityContext.runOnUiThread {
            billingClient.launchBillingFlow(
                activityContext,
                billingFlowParams
            )
        }

    }

    /**
     * Reads the client's cached INAPP purchases synchronously and handles them like a fresh
     * purchase result. That overwrites the saved list and sends onPurchasesSuccess to listeners.
     */
    fun restorePurchases() {
        val purchasesResult: Purchase.PurchasesResult =
            billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        val purchases: List<Purchase> = purchasesResult.purchasesList
        handlePurchases(purchases)
    }

    /**
     * OK with a non-null list goes to handlePurchases, and USER_CANCELED goes to
     * onPurchasesCanceled. Anything else, including a null result, goes to onPurchasesError with
     * the response code or null.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases)
        } else if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            for (bi in billingInterfaces) bi.onPurchasesCanceled()
        } else {
            for (bi in billingInterfaces) bi.onPurchasesError(billingResult?.responseCode)
        }
    }

    // Stores the purchases locally and acknowledges completed ones not yet acknowledged
    private fun handlePurchases(purchases: List<Purchase>) {
        SharedPref.init(activityContext)
        // Replaces the whole saved list with this batch, so a later call with fewer purchases
        // drops the earlier entries from getBoughtProducts.
        SharedPref.write("boughtProducts", Gson().toJson(purchases))
        for (purchase: Purchase in purchases) {
            // Pending purchases are saved but not acknowledged; only PURCHASED items that are not
            // yet acknowledged are acknowledged.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    // The acknowledgement callback is empty, and listeners are told of success
                    // without waiting for it to finish.
                    billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams
                    ) {}
                }
            }
        }

        for (bi in billingInterfaces) bi.onPurchasesSuccess(purchases)
    }

    /**
     * Rebuilds the saved JSON into Purchase objects with Gson. When nothing has been saved, the
     * read returns the empty default and an empty list comes back.
     */
    fun getBoughtProducts(): ArrayList<Purchase> {
        SharedPref.init(activityContext)
        val productsString: String = SharedPref.read("boughtProducts", "")
        var products: ArrayList<Purchase> = ArrayList()
        if (productsString.isNotEmpty()) {
            val type: Type = object : TypeToken<ArrayList<Purchase>>() {}.type
            products = Gson().fromJson(productsString, type)
        }
        return products
    }

    /**
     * Checks the saved list, not the client, so it knows only the purchases last passed to
     * handlePurchases. Entries in a pending state don't count.
     */
    fun isProductBought(sku: String): Boolean {

        for (product: Purchase in getBoughtProducts()) {
            if (product.sku == sku && product.purchaseState == Purchase.PurchaseState.PURCHASED) {
                return true
            }
        }
        return false
    }


}
