/*
 * Moves the screen out of startup into the error state. It records the message first, then hands
 * the splash timing, overlay and app-state holders to transitionFromStartup with AppState.ERROR as
 * the target.
 */
package com.jalverel.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jalverel.app.manager.CachedSplashMediaAsset
import com.jalverel.app.model.AppState

internal class HybridAppScreenErrorTransition(
    private val errorMessage: MutableState<String>,
    private val splashAsset: MutableState<CachedSplashMediaAsset?>,
    private val splashVisibleStartedAt: MutableLongState,
    private val splashDurationMs: MutableLongState,
    private val isStartupOverlayVisible: MutableState<Boolean>,
    private val appState: MutableState<AppState>
) {
    suspend operator fun invoke(message: String) {
        // Written before the transition starts, so the message is already in place when it runs.
        errorMessage.value = message
        transitionFromStartup(
            splashAsset = splashAsset,
            splashVisibleStartedAt = splashVisibleStartedAt,
            splashDurationMs = splashDurationMs,
            isStartupOverlayVisible = isStartupOverlayVisible,
            appState = appState,
            newState = AppState.ERROR
        )
    }
}
