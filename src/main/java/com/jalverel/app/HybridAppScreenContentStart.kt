/*
 * Holds nine Compose state holders so a caller can start content with only an AppConfig. invoke
 * hands all of them, plus the config, to beginContentStartup. The holders are captured once at
 * construction, so repeated calls read and write the same live states.
 */
package com.jalverel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jalverel.app.manager.CachedSplashMediaAsset
import com.jalverel.app.model.AppConfig
import com.jalverel.app.model.AppState

/**
 * Each field is a state object, not a snapshot, so changes made by beginContentStartup reach the
 * owning composition directly.
 */
internal class HybridAppScreenContentStart(
    private val configState: MutableState<AppConfig?>,
    private val splashAssetState: MutableState<CachedSplashMediaAsset?>,
    private val splashDurationMsState: MutableLongState,
    private val splashVisibleStartedAtState: MutableLongState,
    private val isHomeContentReadyState: MutableState<Boolean>,
    private val isStartupOverlayVisibleState: MutableState<Boolean>,
    private val isWaitingForStartupNetworkState: MutableState<Boolean>,
    private val appStateState: MutableState<AppState>,
    private val contentStartupSessionState: MutableIntState
) {
    /**
     * Adds no logic of its own. Named arguments bind each state to the parameter named like it
     * without the State suffix, and config is passed through unchanged.
     */
    suspend fun invoke(config: AppConfig) {
        // Being suspend, invoke returns only when beginContentStartup does.
        beginContentStartup(
            configState = configState,
            splashAsset = splashAssetState,
            splashDurationMs = splashDurationMsState,
            splashVisibleStartedAt = splashVisibleStartedAtState,
            isHomeContentReady = isHomeContentReadyState,
            isStartupOverlayVisible = isStartupOverlayVisibleState,
            isWaitingForStartupNetwork = isWaitingForStartupNetworkState,
            appState = appStateState,
            contentStartupSession = contentStartupSessionState,
            config = config
        )
    }
}
