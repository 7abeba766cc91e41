/*
 * Cleans up after a Compose disposable effect by unregistering both the web-content-ready and the
 * Unity-ready listeners from BridgeManager.
 */
package com.jalverel.app

import androidx.compose.runtime.DisposableEffectResult
import com.jalverel.app.manager.BridgeManager

// Compose 离开时移除页面级的就绪回调。
internal class ReadyListenersDisposable(
    private val bridgeManager: BridgeManager,
    private val webReadyListener: () -> Unit,
    private val unityReadyListener: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // The lambdas given at construction are passed back as they stand.
        bridgeManager.removeWebContentReadyListener(webReadyListener)
        bridgeManager.removeUnityReadyListener(unityReadyListener)
    }
}
