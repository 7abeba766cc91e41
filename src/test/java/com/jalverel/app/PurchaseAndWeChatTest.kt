package com.jalverel.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.jalverel.app.wxapi.WXEntryActivity
import com.jalverel.app.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PurchaseAndWeChatTest : AppTestSupport() {
    @Before
    fun emptyStore() {
        BillingClient.products.clear()
        BillingClient.ownedPurchases.clear()
        BillingClient.paidProductIds.clear()
    }

    @Test
    fun iapQueriesPurchasesAndRestoresThroughTheBillingClient() {
        BillingClient.products += ProductDetails("gems", "Gems", "100 gems", ProductDetails.OneTimePurchaseOfferDetails("¥6"))
        BillingClient.products += ProductDetails("vip", "VIP", "a month", ProductDetails.OneTimePurchaseOfferDetails("¥30"))
        val activity = launchHome()
        val web = readyPage(activity)
        val products = call(web, "iap", "queryProducts", mapOf("productIds" to listOf("gems", "vip"))).data["products"] as List<*>
        assertEquals(listOf("¥6", "¥30"), products.map { (it as Map<*, *>)["price"] })
        assertEquals(-1, call(web, "iap", "queryProducts", mapOf("productIds" to emptyList<String>())).code)

        assertEquals(-2, call(web, "iap", "purchase", mapOf("productId" to "gems")).code)
        BillingClient.paidProductIds += "gems"
        val paid = call(web, "iap", "purchase", mapOf("productId" to "gems"))
        val owned = BillingClient.ownedPurchases.single()
        assertEquals(listOf(owned.orderId, listOf("gems"), owned.purchaseToken), listOf(paid.data["orderId"], paid.data["productIds"], paid.data["purchaseToken"]))
        idle()
        assertTrue(owned.isAcknowledged)
        assertEquals(-1 to "商品查询失败", call(web, "iap", "purchase", mapOf("productId" to "coins")).let { it.code to it.message })

        val restored = call(web, "iap", "restore").data["purchases"] as List<*>
        assertEquals(owned.purchaseToken, (restored.single() as Map<*, *>)["purchaseToken"])
        assertEquals(-1, call(web, "iap", "refund").code)
    }

    @Test
    fun wechatWithoutTheAppAnswersNotInstalled() {
        val web = readyPage(launchHome())
        assertEquals(false, call(web, "wechat", "isInstalled").data["installed"])
        assertEquals(-1 to "未安装微信", call(web, "wechat", "login").let { it.code to it.message })
        assertEquals(-1, call(web, "wechat", "follow").code)
    }

    /** Plays WeChat: answers with [resp] through the SDK's own channel to the app's entry activity. */
    private fun wechatAnswers(entry: Class<out WXEntryActivity>, resp: BaseResp) {
        val app = controller.get()
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = entry.name
            token = "com.tencent.mm.openapi.token"
            bundle = Bundle().also(resp::toBundle)
        })
        val intent = shadowOf(controller.get()).nextStartedActivity
        Robolectric.buildActivity(entry, Intent(intent).putExtra("wx_token_key", "com.tencent.mm.openapi.token")).setup()
        idle()
    }

    @Test
    fun wechatLoginShareAndPayAnswerThePageThroughTheEntryActivities() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature("00")) })
        val web = readyPage(launchHome())
        assertEquals(true, call(web, "wechat", "isInstalled").data["installed"])

        postFromPage(web, """{"id":"login","module":"wechat","action":"login"}""")
        wechatAnswers(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = 0; code = "auth-code"; state = "hybrid_app_login" })
        assertEquals(listOf("login", 0, "auth-code", "hybrid_app_login"), lastToPage(web).let { listOf(it.id, it.code, it.data["code"], it.data["state"]) })

        postFromPage(web, """{"id":"share","module":"wechat","action":"share","data":{"title":"t","url":"https://h5.example"}}""")
        wechatAnswers(WXEntryActivity::class.java, SendMessageToWX.Resp().apply { errCode = -2; errStr = "cancelled" })
        assertEquals(listOf("share", -2, "cancelled"), lastToPage(web).let { listOf(it.id, it.code, it.message) })

        postFromPage(web, """{"id":"pay","module":"wechat","action":"pay","data":{"prepayId":"p1"}}""")
        wechatAnswers(WXPayEntryActivity::class.java, PayResp().apply { errCode = 0 })
        assertEquals("pay" to 0, lastToPage(web).let { it.id to it.code })
    }
}
