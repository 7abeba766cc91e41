/*
 * Sends the WebView's browser-level requests to the hosting MainActivity: page permission prompts,
 * file choosers and cancelled permissions. Each of these is denied or declined when no activity is
 * attached. It also supplies a transparent video poster, and console messages get the default
 * handling.
 */
package com.jalverel.app

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class HtmlWebChromeClient(
    private val webView: WebView,
    private val hostActivity: MainActivity?
) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest?) {
        // 网页权限请求只有两种结果: 交给 Activity 走系统授权, 或者直接拒绝。
        if (request == null) {
            // A null request has nothing to grant or deny, so it goes only to the base class.
            super.onPermissionRequest(request)
            return
        }
        // Posting moves the decision onto the WebView's UI-thread queue, so this callback returns
        // at once.
        webView.post {
            if (hostActivity != null) {
                hostActivity.handleWebPermissionRequest(request)
            } else {
                request.deny()
            }
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        // 网页取消权限请求时拒绝该请求，并保留父类处理。
        request?.deny()
        super.onPermissionRequestCanceled(request)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // 文件选择连同网页给出的 callback 和 params 一起交给 Activity 处理。
        if (filePathCallback == null) {
            // Without a callback no result could be delivered, so the chooser is declined.
            return false
        }
        // A null hostActivity also yields false.
        return hostActivity?.launchWebFileChooser(filePathCallback, fileChooserParams) ?: false
    }

    override fun getDefaultVideoPoster(): Bitmap? {
        // 返回一个 1x1 透明占位图，而不是 null。
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
            eraseColor(android.graphics.Color.TRANSPARENT)
        }
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        return super.onConsoleMessage(consoleMessage)
    }
}
