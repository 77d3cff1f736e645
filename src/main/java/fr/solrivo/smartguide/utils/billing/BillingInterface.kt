/*
 * Callbacks that BillingManager calls on every registered listener for product lookups, purchase
 * results, cancellations and connection failures.
 */
package fr.solrivo.smartguide.utils.billing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

interface BillingInterface {

    fun onProductReceived(skuDetailsList: List<SkuDetails>)
    fun onProductReceivedError()
    fun onPurchasesSuccess(purchases: List<Purchase>?)
    fun onPurchasesError(errorCode: Int?)
    fun onPurchasesCanceled()
    fun onBillingClientError()

}
