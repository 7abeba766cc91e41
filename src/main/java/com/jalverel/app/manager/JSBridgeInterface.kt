package com.jalverel.app.manager

import android.webkit.JavascriptInterface

/**
 * JavaScript Bridge 接口
 *
 * 将此对象注入到 WebView 中，HTML 页面可调用 postMessage 传入 JSON 字符串。
 *
 * 注意：@JavascriptInterface 注解会将方法暴露给 JS（API 17+ 必须加注解）
 */
class JSBridgeInterface(private val bridge: BridgeManager) {

    /**
     * WebView calls this on its own background thread, not the main thread.
     */
    @JavascriptInterface
    fun postMessage(json: String) {
        // 转发给 BridgeManager 处理
        bridge.onJSMessage(json)
    }
}
