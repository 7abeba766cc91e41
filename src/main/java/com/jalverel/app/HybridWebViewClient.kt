/*
 * Drives the hybrid WebView's page lifecycle. Each page start and finish re-syncs safe-area insets
 * with force set and injects the video-overlay and status-bar scripts. Finishing also clears the
 * loading flag, refreshes canGoBack and notifies bridgeManager. It fires onFirstPageReady once,
 * guarded by shared state. Main-frame load failures and render-process exits go to onError.
 */
package com.jalverel.app

import android.graphics.Bitmap
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.core.view.ViewCompat
import com.jalverel.app.manager.BridgeManager

internal class HybridWebViewClient(
    private val hostActivity: MainActivity?,
    private val isForegroundVisible: Boolean,
    private val videoOverlayJS: String,
    private val diagnosticsJS: String,
    private val statusBarAppearanceJS: String,
    private val density: Float,
    private val lastSafeAreaSignature: MutableState<String>,
    private val webView: WebView,
    private val bridgeManager: BridgeManager,
    private val onFirstPageReady: (() -> Unit)?,
    private val isLoadingState: MutableState<Boolean>,
    private val canGoBackState: MutableState<Boolean>,
    private val hasReportedFirstPageReadyState: MutableState<Boolean>,
    private val onError: (String) -> Unit
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("APP.HybridWebView", "页面开始加载 url=$url")
        // 新页面开始加载时清空返回白名单
        hostActivity?.setWebBackNavigationWhitelist(null)
        if (isForegroundVisible) {
            // 页面开始加载时确保状态栏显示
            hostActivity?.showStatusBarForWebContent()
        }
        // Insets come from the root window of the reported view. A null view passes null insets.
        syncSafeArea(
            density = density,
            lastSafeAreaSignature = lastSafeAreaSignature,
            webView = webView,
            insets = view?.let { ViewCompat.getRootWindowInsets(it) },
            force = true
        )
        // 页面开始时注入视频覆盖层脚本和状态栏样式脚本。
        view?.evaluateJavascript(videoOverlayJS, null)
        view?.evaluateJavascript(statusBarAppearanceJS, null)
    }

    override fun onPageFinished(view: WebView?, loadUrl: String?) {
        super.onPageFinished(view, loadUrl)
        Log.d("APP.HybridWebView", "页面加载完成 url=$loadUrl")
        // Runs only if the client was built while in the foreground; the flag is fixed at
        // construction.
        if (isForegroundVisible) {
            // 页面加载完成时再确保一次状态栏显示
            hostActivity?.showStatusBarForWebContent()
        }
        syncSafeArea(
            density = density,
            lastSafeAreaSignature = lastSafeAreaSignature,
            webView = webView,
            insets = view?.let { ViewCompat.getRootWindowInsets(it) },
            force = true
        )
        // 页面加载完成后再次注入脚本。
        view?.evaluateJavascript(videoOverlayJS, null)
        view?.evaluateJavascript(statusBarAppearanceJS, null)
        // 同步加载状态与可返回状态。
        isLoadingState.value = false
        // Comparing to true turns a null view into false.
        canGoBackState.value = view?.canGoBack() == true
        bridgeManager.webViewDidFinishNavigation()
        // The guard lives in shared MutableState, not in this client. A replacement client built
        // with the same state will not fire onFirstPageReady again.
        if (!hasReportedFirstPageReadyState.value) {
            hasReportedFirstPageReadyState.value = true
            onFirstPageReady?.invoke()
        }
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // Keeps canGoBackState current on every history change, not only when a page finishes.
        canGoBackState.value = view?.canGoBack() == true
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // 只在主框架加载失败时上报错误，子资源错误忽略。
        if (request?.isForMainFrame == true) {
            // A null error makes the message end in "null".
            onError("网页加载失败: ${error?.description}")
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // HTTP error statuses reach only the base class and are never passed to onError.
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        onError("网页渲染进程已退出")
        // Returning true tells WebView the crash was handled, so the app process is not killed
        // along with the renderer.
        return true
    }
}
