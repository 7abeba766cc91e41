// Stand-in for Google Play billing's purchase and product records (see BillingClient.kt).
package com.android.billingclient.api

class Purchase(
    val orderId: String?,
    val products: List<String>,
    val purchaseToken: String,
    val purchaseState: Int,
) {
    /**
     * The stub's acknowledgePurchase flips this in place; the library's Purchase only reads it
     * from the purchase record.
     */
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails(
    val productId: String,
    val title: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)
}
