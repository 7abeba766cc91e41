/*
 * Releases exactly one Unity return listener, the lambda passed at construction, from
 * BridgeManager.
 */
package com.jalverel.app

import androidx.compose.runtime.DisposableEffectResult
import com.jalverel.app.manager.BridgeManager
import com.jalverel.app.model.BridgeMessage

// Compose 离开时移除 Unity 返回回调。
internal class UnityReturnListenerDisposable(
    private val bridgeManager: BridgeManager,
    private val listener: (BridgeMessage) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // Runs once the owning DisposableEffect leaves composition or restarts.
        bridgeManager.removeUnityReturnListener(listener)
    }
}
