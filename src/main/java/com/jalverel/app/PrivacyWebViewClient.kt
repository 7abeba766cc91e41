/*
 * Sends http and https link taps from the privacy WebView to an external activity. Any other
 * scheme loads in the WebView itself.
 */
package com.jalverel.app

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 隐私协议 WebView 客户端。
 * 拦截 http/https 链接，使用系统默认浏览器打开。
 */
internal class PrivacyWebViewClient(
    private val context: Context,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // A null request or URL returns false, so the WebView goes on loading normally.
        val url = request?.url ?: return false
        // A missing scheme becomes an empty string, which falls through to the else branch and
        // stays in the WebView.
        val scheme = url.scheme ?: ""
        return when (scheme) {
            "http", "https" -> {
                context.startActivity(Intent(Intent.ACTION_VIEW, url))
                // Returning true stops the WebView from also loading the page it handed off.
                true
            }
            else -> false
        }
    }
}
