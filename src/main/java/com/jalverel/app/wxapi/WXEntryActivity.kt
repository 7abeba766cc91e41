/*
 * Receives WeChat's callback intents and lets the SDK parse them. Each response is then passed to
 * WeChatSDK.handleCallback, and the activity closes at once. onCreate and onNewIntent both hand
 * the intent to WeChatSDK.api, which calls back into onResp. Incoming requests are ignored.
 */
package com.jalverel.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.jalverel.app.sdk.WeChatSDK
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调入口（登录、分享）：把微信返回的结果交给 WeChatSDK.handleCallback 后关闭。
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatSDK.api.handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WeChatSDK.api.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp) {
        // 登录结果额外带回授权 code 与 state。
        val data = if (resp is SendAuth.Resp) mapOf("code" to resp.code, "state" to resp.state) else emptyMap()
        // errStr may be null, so an empty message is passed in its place; errCode is forwarded
        // unchanged.
        WeChatSDK.handleCallback(resp.errCode, resp.errStr.orEmpty(), data)
    }
}
