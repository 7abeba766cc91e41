/*
 * When the owning Compose effect is disposed, this removes the bridge handler registered under the
 * fixed name "unity".
 */
package com.jalverel.app

import androidx.compose.runtime.DisposableEffectResult
import com.jalverel.app.manager.BridgeManager

internal class UnityHandlerDisposable(
    private val bridgeManager: BridgeManager
) : DisposableEffectResult {
    override fun dispose() {
        bridgeManager.unregisterHandler("unity")
    }
}
