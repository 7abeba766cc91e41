/*
 * Drives the iap and wechat bridge modules against test doubles. BillingClient exposes mutable
 * lists of products, owned purchases and paid product ids. WeChat is played by installing a
 * package with its name and signing certificate. Its answers are sent through the SDK's
 * MMessageActV2 channel to the app's entry activities. Replies are read on the page side, where
 * each posted id comes back with the code, message and data that native code returns.
 */
package com.jalverel.app

import android.content.Intent
import android.content.pm.ApplicationInfo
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
        // The billing double keeps these lists in shared state, so each test empties them to start
        // with no products, purchases or payments.
        BillingClient.products.clear()
        BillingClient.ownedPurchases.clear()
        BillingClient.paidProductIds.clear()
    }

    @Test
    fun iapQueriesPurchasesAndRestoresThroughTheBillingClient() {
        // Two products with display prices; the prices come back in the order the ids were asked.
        BillingClient.products += ProductDetails("gems", "Gems", "100 gems", ProductDetails.OneTimePurchaseOfferDetails("¥6"))
        BillingClient.products += ProductDetails("vip", "VIP", "a month", ProductDetails.OneTimePurchaseOfferDetails("¥30"))
        val activity = launchHome()
        val web = readyPage(activity)
        val products = call(web, "iap", "queryProducts", mapOf("productIds" to listOf("gems", "vip"))).data["products"] as List<*>
        assertEquals(listOf("¥6", "¥30"), products.map { (it as Map<*, *>)["price"] })
        // An empty id list is rejected with -1.
        assertEquals(-1, call(web, "iap", "queryProducts", mapOf("productIds" to emptyList<String>())).code)

        // While gems is missing from paidProductIds the purchase ends with -2. Adding it makes the
        // next purchase succeed and leaves exactly one owned purchase.
        assertEquals(-2, call(web, "iap", "purchase", mapOf("productId" to "gems")).code)
        BillingClient.paidProductIds += "gems"
        val paid = call(web, "iap", "purchase", mapOf("productId" to "gems"))
        val owned = BillingClient.ownedPurchases.single()
        // The reply copies orderId, the product id list and the token from that single owned
        // purchase.
        assertEquals(listOf(owned.orderId, listOf("gems"), owned.purchaseToken), listOf(paid.data["orderId"], paid.data["productIds"], paid.data["purchaseToken"]))
        // Acknowledgement happens after the reply, so one more idle must run before it is checked.
        idle()
        assertTrue(owned.isAcknowledged)
        // An id the double does not list fails at the product query with -1.
        assertEquals(-1 to "商品查询失败", call(web, "iap", "purchase", mapOf("productId" to "coins")).let { it.code to it.message })

        // restore lists the owned purchases, here the one bought above, matched by its token.
        val restored = call(web, "iap", "restore").data["purchases"] as List<*>
        assertEquals(owned.purchaseToken, (restored.single() as Map<*, *>)["purchaseToken"])
        // An action the iap module does not handle answers -1.
        assertEquals(-1, call(web, "iap", "refund").code)
    }

    @Test
    fun wechatWithoutTheAppAnswersNotInstalled() {
        // With no WeChat package installed, isInstalled is false. Actions that need the app fail
        // with -1 and an app-not-installed message.
        val web = readyPage(launchHome())
        assertEquals(false, call(web, "wechat", "isInstalled").data["installed"])
        assertEquals(-1 to "未安装微信", call(web, "wechat", "login").let { it.code to it.message })
        assertEquals(-1, call(web, "wechat", "follow").code)
    }

    /** Plays WeChat: answers with [resp] through the SDK's own channel to the app's entry activity. */
    private fun wechatAnswers(entry: Class<out WXEntryActivity>, resp: BaseResp) {
        // The most recently launched activity, which must just have started WeChat for the request
        // being answered.
        val app = controller.get()
        // Checks that the app really sent the request to WeChat's package before playing the
        // answer.
        assertEquals("com.tencent.mm", shadowOf(app).nextStartedActivity.component?.packageName)
        // Sends the answer as WeChat would: an intent addressed to the entry class, carrying the
        // token and the response written by toBundle.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = entry.name
            token = "com.tencent.mm.openapi.token"
            bundle = Bundle().also(resp::toBundle)
        })
        // Robolectric records the sent intent instead of delivering it, so it is taken back and
        // used to build the entry activity by hand.
        val intent = shadowOf(app).nextStartedActivity
        // The token is also put under wx_token_key, the extra the SDK reads when it checks a
        // callback intent. setup() runs onCreate, which hands the intent to the SDK.
        Robolectric.buildActivity(entry, Intent(intent).putExtra("wx_token_key", "com.tencent.mm.openapi.token")).setup()
        // The idle runs the reply that handleCallback sends to the page.
        idle()
    }

    @Test
    fun wechatLoginShareAndPayAnswerThePageThroughTheEntryActivities() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // WeChat as a device has it: signed with its own certificate, naming its pay entry.
        val payEntry = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity") }
        // Installing the package makes isInstalled true and lets the SDK recognise WeChat by its
        // signature.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(WECHAT_CERTIFICATE))
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm"; metaData = payEntry }
        })
        val web = readyPage(launchHome())
        assertEquals(true, call(web, "wechat", "isInstalled").data["installed"])

        postFromPage(web, """{"id":"login","module":"wechat","action":"login"}""")
        // A SendAuth response carries the auth code and state, and WXEntryActivity adds both to
        // the reply data. The reply reuses the id of the posted login message.
        wechatAnswers(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = 0; code = "auth-code"; state = "hybrid_app_login" })
        assertEquals(listOf("login", 0, "auth-code", "hybrid_app_login"), lastToPage(web).let { listOf(it.id, it.code, it.data["code"], it.data["state"]) })

        postFromPage(web, """{"id":"share","module":"wechat","action":"share","data":{"title":"t","url":"https://h5.example"}}""")
        // The SDK's errCode and errStr reach the page unchanged as the reply's code and message:
        // -2 and cancelled.
        wechatAnswers(WXEntryActivity::class.java, SendMessageToWX.Resp().apply { errCode = -2; errStr = "cancelled" })
        assertEquals(listOf("share", -2, "cancelled"), lastToPage(web).let { listOf(it.id, it.code, it.message) })

        // With only prepayId the request to WeChat fails to send, and the page gets -1 at once,
        // before any answer.
        assertEquals(-1 to "微信请求发送失败", call(web, "wechat", "pay", mapOf("prepayId" to "p1")).let { it.code to it.message })
        postFromPage(web, """{"id":"pay","module":"wechat","action":"pay","data":{"partnerId":"1","prepayId":"p1","nonceStr":"n","timeStamp":"1","sign":"s"}}""")
        // The pay result goes to WXPayEntryActivity, which inherits all of its handling from
        // WXEntryActivity.
        wechatAnswers(WXPayEntryActivity::class.java, PayResp().apply { errCode = 0 })
        assertEquals("pay" to 0, lastToPage(web).let { it.id to it.code })
    }
}

/** The certificate that WeChat is signed with; the SDK sends nothing to an app signed otherwise. */
private const val WECHAT_CERTIFICATE =
    "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
