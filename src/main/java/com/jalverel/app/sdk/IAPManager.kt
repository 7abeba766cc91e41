/*
 * Connects a web-side bridge to Google Play Billing so that script code can list one-time
 * products, buy one, or list the ones it owns. registerBridge sends each "iap" message by its
 * action to queryProducts, purchase or restorePurchases, and each of these answers through
 * bridge.sendCallback with the original message. Lookups and restores answer from their own async
 * callbacks. A purchase instead stores its message in pendingMessage and is answered later from
 * onPurchasesUpdated, which also acknowledges it. init must run before any request, since every
 * billing call goes through billingClient and is skipped while it is null.
 */
package com.jalverel.app.sdk

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.jalverel.app.manager.BridgeManager
import com.jalverel.app.model.BridgeMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * In-App Purchase Manager (JSBridge Handler)
 *
 * 封装 Google Play Billing Library
 * 提供 queryProducts / purchase / restore 三大功能
 */
class IAPManager(private val activity: Activity) : PurchasesUpdatedListener {

    /**
     * Set only by registerBridge; every reply uses a safe call, so replies are dropped while this
     * is null.
     */
    private var bridge: BridgeManager? = null
    private var billingClient: BillingClient? = null
    /**
     * Main dispatcher with a SupervisorJob, so reconnect coroutines run on the main thread and one
     * failing does not cancel the others; destroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 待处理的购买回调
    private var pendingMessage: BridgeMessage? = null

    /**
     * Registers this object as the purchase listener, so results of launchBillingFlow arrive in
     * onPurchasesUpdated, then starts the first connection.
     */
    fun init() {
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        connectBillingService()
    }

    fun registerBridge(bridge: BridgeManager) {
        this.bridge = bridge
        // Any other action gets code -1 with the action named in the text, e.g. action "refund"
        // gets "未知操作: refund".
        bridge.registerHandler("iap") { message ->
            when (message.action) {
                "queryProducts" -> queryProducts(message)
                "purchase" -> purchase(message)
                "restore" -> restorePurchases(message)
                else -> bridge.sendCallback(message, code = -1, message = "未知操作: ${message.action}")
            }
        }
    }

    @Suppress("DEPRECATION")
    fun connectBillingService() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
            }

            // Waits 3000 ms on the main scope and then calls startConnection again, giving one
            // retry per disconnect.
            override fun onBillingServiceDisconnected() {
                // 断开后尝试重连
                scope.launch {
                    delay(3000)
                    connectBillingService()
                }
            }
        })
    }

    // ===== 查询商品 =====

    private fun queryProducts(message: BridgeMessage) {
        // Non-string entries are dropped, so ["a", 5] queries only "a"; a missing or non-list
        // value becomes an empty list and is rejected below.
        val productIds = (message.data["productIds"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()

        if (productIds.isEmpty()) {
            bridge?.sendCallback(message, code = -1, message = "productIds 不能为空")
            return
        }

        // Every id is queried as an INAPP one-time product.
        val products = productIds.map { id ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        billingClient?.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // price comes from the one-time offer; a product without one reports an empty
                // string.
                val result = productDetailsList.map { details ->
                    mapOf(
                        "productId" to details.productId,
                        "title" to details.title,
                        "description" to details.description,
                        "price" to (details.oneTimePurchaseOfferDetails?.formattedPrice ?: "")
                    )
                }
                bridge?.sendCallback(message, data = mapOf("products" to result))
            } else {
                // On failure, the Play response code and debug text are passed through as the
                // bridge code and message.
                bridge?.sendCallback(
                    message,
                    code = billingResult.responseCode,
                    message = billingResult.debugMessage
                )
            }
        }
    }

    // ===== 购买 =====

    private fun purchase(message: BridgeMessage) {
        // A missing or non-string productId becomes "" and is rejected with -1.
        val productId = message.data["productId"] as? String ?: ""
        if (productId.isEmpty()) {
            bridge?.sendCallback(message, code = -1, message = "productId 不能为空")
            return
        }

        // Stored before the lookup so onPurchasesUpdated can answer this message; it is cleared
        // there or in the failure branch below.
        pendingMessage = message

        // 先查询商品详情，再发起购买
        val productDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ))
            .build()

        billingClient?.queryProductDetailsAsync(productDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                productDetailsList.isNotEmpty()) {
                // Only the first returned product goes into the billing flow, as a single id was
                // queried.
                val productDetails = productDetailsList[0]
                val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productDetailsParams))
                    .build()

                // The outcome of the flow is answered from onPurchasesUpdated, not here.
                billingClient?.launchBillingFlow(activity, billingFlowParams)
                // 结果通过 onPurchasesUpdated 回调
            } else {
                bridge?.sendCallback(message, code = -1, message = "商品查询失败")
                // Cleared so a later purchase update is not answered against a message that
                // already got its reply.
                pendingMessage = null
            }
        }
    }

    // ===== 恢复购买 =====

    private fun restorePurchases(message: BridgeMessage) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        // Lists the INAPP purchases Play currently reports for this user, with no acknowledgement
        // step.
        billingClient?.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // purchaseState is sent as the raw integer constant from Purchase.PurchaseState.
                val result = purchases.map { purchase ->
                    mapOf(
                        "orderId" to (purchase.orderId ?: ""),
                        "productIds" to purchase.products,
                        "purchaseToken" to purchase.purchaseToken,
                        "purchaseState" to purchase.purchaseState
                    )
                }
                bridge?.sendCallback(message, data = mapOf("purchases" to result))
            } else {
                bridge?.sendCallback(
                    message,
                    code = billingResult.responseCode,
                    message = billingResult.debugMessage
                )
            }
        }
    }

    // ===== 购买结果回调 =====

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // Updates arriving with no pending message are ignored; clearing it first means each
        // stored request is answered at most once here.
        val message = pendingMessage ?: return
        pendingMessage = null

        when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                if (purchases.isNotEmpty()) {
                    // Only the first purchase in the list is checked and reported.
                    val purchase = purchases.first()
                    // A purchase in any state other than PURCHASED, such as a pending payment,
                    // gets -1 "购买未完成" and is not acknowledged.
                    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                        bridge?.sendCallback(message, code = -1, message = "购买未完成")
                        return
                    }
                    // 确认购买（非消耗型）
                    acknowledgePurchase(purchase)
                    // Success is sent right after the acknowledge request is issued, without
                    // waiting for its result.
                    bridge?.sendCallback(message, data = mapOf(
                        "orderId" to (purchase.orderId ?: ""),
                        "productIds" to purchase.products,
                        "purchaseToken" to purchase.purchaseToken
                    ))
                }
            }
            // Cancellation maps to -2, apart from the -1 used for local validation errors.
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                bridge?.sendCallback(message, code = -2, message = "用户取消购买")
            }
            else -> {
                // Every other case, including OK with a null list, passes through the Play code
                // and debug text.
                bridge?.sendCallback(
                    message,
                    code = billingResult.responseCode,
                    message = billingResult.debugMessage
                )
            }
        }
    }

    /**
     * 确认购买（需手动确认）
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        // Purchases already acknowledged are skipped, so no second request is sent for them.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
            !purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // The acknowledge result is not read.
            billingClient?.acknowledgePurchase(params) { /* 确认完成 */ }
        }
    }

    fun destroy() {
        // Cancelling the scope first stops any retry still in its 3000 ms delay from calling
        // connectBillingService after the connection is ended.
        scope.cancel()
        billingClient?.endConnection()
    }
}
