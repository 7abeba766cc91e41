// Stand-in for Google Play billing, which cannot run here. It answers unpaid: no products, no
// purchases, and a billing flow that ends without a purchase, unless a test's own call fills
// products, ownedPurchases or paidProductIds. Answers reach the listeners on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private val mainHandler = Handler(Looper.getMainLooper())

    object ProductType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Does nothing here; the library's call turns on support for pending purchases.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener)
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, while the library's setup
     * can fail or lose its Play Store connection.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        mainHandler.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /**
     * Does nothing, whereas the library's endConnection closes the service connection.
     */
    fun endConnection() = Unit

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val requested = params.productList.map { it.productId }.toSet()
        val found = products.filter { it.productId in requested }
        mainHandler.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    /**
     * Ignores the product type in params and returns every owned purchase; the library returns
     * only purchases of the requested type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = ownedPurchases.toList()
        mainHandler.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList.first().productDetails.productId
        mainHandler.post {
            if (productId in paidProductIds) {
                val purchase = Purchase(
                    orderId = "order-${UUID.randomUUID()}",
                    products = listOf(productId),
                    purchaseToken = UUID.randomUUID().toString(),
                    purchaseState = Purchase.PurchaseState.PURCHASED,
                )
                ownedPurchases += purchase
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            } else {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        ownedPurchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        mainHandler.post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    companion object {
        /** The store's catalogue; empty unless a test adds products. */
        @JvmField
        val products = mutableListOf<ProductDetails>()

        /** Purchases the user owns; a paid billing flow adds one. */
        @JvmField
        val ownedPurchases = mutableListOf<Purchase>()

        /** Products whose billing flow ends paid; any other flow ends unpaid (USER_CANCELED). */
        @JvmField
        val paidProductIds = mutableSetOf<String>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
