/*
 * Bundles the Compose state holders that content startup works on, so that a caller can start it
 * with only an AppConfig. The holders are fixed at construction and passed to beginContentStartup
 * by reference, so its writes land in the same state objects the caller supplied.
 */
package com.jalverel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jalverel.app.manager.CachedSplashMediaAsset
import com.jalverel.app.model.AppConfig
import com.jalverel.app.model.AppState

/**
 * Each parameter is a holder rather than a snapshot of its value, so the startup step reads and
 * writes live state.
 */
internal class HybridAppScreenConfigStartup(
    private val configState: MutableState<AppConfig?>,
    private val splashAsset: MutableState<CachedSplashMediaAsset?>,
    private val splashDurationMs: MutableLongState,
    private val splashVisibleStartedAt: MutableLongState,
    private val isHomeContentReady: MutableState<Boolean>,
    private val isStartupOverlayVisible: MutableState<Boolean>,
    private val isWaitingForStartupNetwork: MutableState<Boolean>,
    private val appState: MutableState<AppState>,
    private val contentStartupSession: MutableIntState
) {
    /**
     * Suspends for as long as beginContentStartup does; the config comes from the argument, not
     * from configState.
     */
    suspend operator fun invoke(config: AppConfig) {
        beginContentStartup(
            configState = configState,
            splashAsset = splashAsset,
            splashDurationMs = splashDurationMs,
            splashVisibleStartedAt = splashVisibleStartedAt,
            isHomeContentReady = isHomeContentReady,
            isStartupOverlayVisible = isStartupOverlayVisible,
            isWaitingForStartupNetwork = isWaitingForStartupNetwork,
            appState = appState,
            contentStartupSession = contentStartupSession,
            config = config
        )
    }
}
