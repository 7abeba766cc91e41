/*
 * Exposes WeChat login, share, pay and an install check to the WebView bridge under the "wechat"
 * handler name. init must run before registerBridge handles any request, because every path reads
 * the lateinit api and appContext. Each sent request parks its reply in the single pendingCallback
 * slot. handleCallback is called from outside with the SDK result, fires that slot once and clears
 * it. Failures before sending are answered at once with code -1.
 */
package com.jalverel.app.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.jalverel.app.manager.BridgeManager
import com.jalverel.app.model.BridgeMessage
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信 SDK 管理器
 *
 * 封装 com.tencent.mm.opensdk，支持微信登录、分享、支付
 */
object WeChatSDK {

    private const val TAG = "APP.WeChatSDK"

    private const val APP_ID = "YOUR_WECHAT_APP_ID"
    private const val WECHAT_PACKAGE = "com.tencent.mm"

    private lateinit var appContext: Context
    /**
     * Assigned only in init, and reading it earlier throws UninitializedPropertyAccessException;
     * outside code can read it but not replace it.
     */
    lateinit var api: IWXAPI
        private set

    /** 待回调消息，用于分发结果到 WebView */
    private var pendingCallback: ((BridgeMessage) -> Unit)? = null

    /**
     * 初始化微信 SDK
     */
    fun init(context: Context) {
        // The application context is kept rather than the caller's, so a passed Activity is not
        // held by this singleton.
        appContext = context.applicationContext
        api = WXAPIFactory.createWXAPI(appContext, APP_ID, true)
        val registered = api.registerApp(APP_ID)
        // The status values come from the helpers below, which catch SDK and package-manager
        // errors, so logging here cannot make init throw.
        Log.d(
            TAG,
            "init: appId=$APP_ID, registered=$registered, sdkInstalled=${safeSdkInstalled()}, " +
                "packageVisible=${isWeChatPackageVisible()}, supportApi=${safeSupportApi()}"
        )
    }

    /**
     * 注册桥接处理器
     */
    fun registerBridge(bridge: BridgeManager) {
        // Dispatches on action. "isInstalled" answers at once with a boolean under "installed",
        // and unknown actions get code -1 with the action name echoed back.
        bridge.registerHandler("wechat") { message ->
            when (message.action) {
                "login" -> login(bridge, message)
                "share" -> share(bridge, message)
                "pay" -> pay(bridge, message)
                "isInstalled" -> bridge.sendCallback(message, data = mapOf("installed" to isWeChatAvailable()))
                else -> bridge.sendCallback(message, code = -1, message = "未知操作: ${message.action}")
            }
        }
    }

    /**
     * 微信登录
     */
    private fun login(bridge: BridgeManager, message: BridgeMessage) {
        if (!isWeChatAvailable()) {
            bridge.sendCallback(message, code = -1, message = "未安装微信")
            return
        }

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "hybrid_app_login"
        // The callback is stored only after sendReq returns true, so a refused request leaves any
        // earlier pending callback in place.
        if (!api.sendReq(req)) {
            bridge.sendCallback(message, code = -1, message = "微信请求发送失败")
            return
        }

        Log.d(TAG, "已发送微信登录请求，等待回调结果")

        // 登录结果异步返回，需要设置全局回调
        pendingCallback = { response ->
            bridge.sendCallback(message, data = response.data, code = response.code, message = response.message)
            Log.d(TAG, "微信登录回调已处理，code=${response.code} message=${response.message} data=${response.data}")
        }
    }

    /**
     * 微信分享
     */
    private fun share(bridge: BridgeManager, message: BridgeMessage) {
        if (!isWeChatAvailable()) {
            bridge.sendCallback(message, code = -1, message = "未安装微信")
            return
        }

        // Missing or non-String fields become empty strings, so a share with a blank title or URL
        // is still sent rather than rejected.
        val title = message.data["title"] as? String ?: ""
        val description = message.data["description"] as? String ?: ""
        val url = message.data["url"] as? String ?: ""
        val scene = message.data["scene"] as? String

        // For example, "timeline" maps to WXSceneTimeline, while null or any unlisted value such
        // as "chat" falls back to WXSceneSession.
        val wxScene = when (scene) {
            "timeline" -> SendMessageToWX.Req.WXSceneTimeline
            "favorite" -> SendMessageToWX.Req.WXSceneFavorite
            else -> SendMessageToWX.Req.WXSceneSession
        }

        Log.d(TAG, "准备分享微信，title=$title, description=$description, url=$url, scene=$wxScene")

        val webpage = WXWebpageObject().apply { webpageUrl = url }
        val msg = WXMediaMessage(webpage).apply {
            this.title = title
            this.description = description
        }
        val req = SendMessageToWX.Req().apply {
            // The tag comes from the current time, for example "share_1700000000000".
            transaction = "share_${System.currentTimeMillis()}"
            this.message = msg
            this.scene = wxScene
        }
        if (!api.sendReq(req)) {
            bridge.sendCallback(message, code = -1, message = "微信请求发送失败")
            return
        }

        // The share reply forwards only code and message, while login and pay also pass on the
        // response data.
        pendingCallback = { response ->
            bridge.sendCallback(message, code = response.code, message = response.message)
            Log.d(TAG, "微信分享回调已处理，code=${response.code} message=${response.message}")
        }
    }

    /**
     * 微信支付
     */
    private fun pay(bridge: BridgeManager, message: BridgeMessage) {
        if (!isWeChatAvailable()) {
            bridge.sendCallback(message, code = -1, message = "未安装微信")
            return
        }

        val req = PayReq().apply {
            appId = APP_ID
            partnerId = message.data["partnerId"] as? String ?: ""
            prepayId = message.data["prepayId"] as? String ?: ""
            nonceStr = message.data["nonceStr"] as? String ?: ""
            timeStamp = message.data["timeStamp"] as? String ?: ""
            // packageValue defaults to "Sign=WXPay" when the page omits it, and every other PayReq
            // field defaults to an empty string.
            packageValue = message.data["packageValue"] as? String ?: "Sign=WXPay"
            sign = message.data["sign"] as? String ?: ""
        }
        // Only prepayId, nonceStr and timeStamp are logged, so sign and partnerId stay out of the
        // log.
        Log.d(TAG, "准备发起微信支付，prepayId=${req.prepayId}, nonceStr=${req.nonceStr}, timeStamp=${req.timeStamp}")
        if (!api.sendReq(req)) {
            bridge.sendCallback(message, code = -1, message = "微信请求发送失败")
            return
        }

        // This overwrites any earlier pending callback, so only the most recent of login, share or
        // pay receives the next handleCallback result.
        pendingCallback = { response ->
            bridge.sendCallback(message, data = response.data, code = response.code, message = response.message)
            Log.d(TAG, "微信支付回调已处理，code=${response.code} message=${response.message} data=${response.data}")
        }
    }

    /**
     * 处理微信 SDK 回调结果
     *
     * 将结果分发给等待中的回调
     *
     * @param code    错误码
     * @param message 回调消息
     * @param data    附加数据
     */
    fun handleCallback(code: Int, message: String, data: Map<String, Any?> = emptyMap()) {
        // The result is wrapped as a BridgeMessage with action "callback", so the stored closures
        // read code, message and data from one object.
        val response = BridgeMessage(
            action = "callback",
            data = data,
            code = code,
            message = message
        )
        Log.d(TAG, "处理微信回调 response=$response")
        // Invoking and then clearing makes each callback one-shot, and a result that arrives with
        // nothing pending is only logged.
        pendingCallback?.invoke(response)
        pendingCallback = null
    }

    /**
     * 检查微信是否可用
     */
    private fun isWeChatAvailable(): Boolean {
        val sdkInstalled = safeSdkInstalled()
        val packageVisible = isWeChatPackageVisible()
        // Either signal is enough. If isWXAppInstalled throws or returns false but getPackageInfo
        // finds the package, WeChat still counts as available.
        return sdkInstalled || packageVisible
    }

    private fun safeSdkInstalled(): Boolean {
        // Any exception from the SDK is logged and turned into false.
        return runCatching { api.isWXAppInstalled }
            .onFailure { error -> Log.e(TAG, "api.isWXAppInstalled failed", error) }
            .getOrDefault(false)
    }

    private fun safeSupportApi(): Int {
        // Returns 0 when the SDK call throws.
        return runCatching { api.wxAppSupportAPI }
            .onFailure { error -> Log.e(TAG, "api.wxAppSupportAPI failed", error) }
            .getOrDefault(0)
    }

    private fun isWeChatPackageVisible(): Boolean {
        return runCatching {
            // A normal return from getPackageInfo alone means the package is visible; flag 0 asks
            // for no extra package details.
            appContext.packageManager.getPackageInfo(WECHAT_PACKAGE, 0)
            true
        }.onFailure { error ->
            if (error !is PackageManager.NameNotFoundException) {
                Log.e(TAG, "getPackageInfo($WECHAT_PACKAGE) failed", error)
            }
        }.getOrDefault(false)
    }
}
