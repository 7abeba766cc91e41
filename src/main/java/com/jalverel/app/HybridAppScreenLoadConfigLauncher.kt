/*
 * Starts configuration loading and routes its outcome through two callbacks given to loadConfig:
 * one begins content startup with the loaded config, the other shows the error state with a
 * message. loadConfig decides which callback runs and when. This class only supplies the holders
 * each path needs, the same kinds that HybridAppScreenConfigStartup and HybridAppScreenErrorState
 * take.
 */
package com.jalverel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jalverel.app.manager.CachedSplashMediaAsset
import com.jalverel.app.model.AppConfig
import com.jalverel.app.model.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * errorMessage is used only on the failure path, and the other nine holders feed the success path.
 * The overlay, network-wait and app-state holders are shared by both paths.
 */
internal class HybridAppScreenLoadConfigLauncher(
    private val configState: MutableState<AppConfig?>,
    private val splashAsset: MutableState<CachedSplashMediaAsset?>,
    private val splashDurationMs: MutableLongState,
    private val splashVisibleStartedAt: MutableLongState,
    private val isHomeContentReady: MutableState<Boolean>,
    private val isStartupOverlayVisible: MutableState<Boolean>,
    private val isWaitingForStartupNetwork: MutableState<Boolean>,
    private val appState: MutableState<AppState>,
    private val contentStartupSession: MutableIntState,
    private val errorMessage: MutableState<String>
) {
    // Runs as an effect block; the scope itself is not needed by loadConfig.
    suspend operator fun invoke(scope: CoroutineScope) {
        // These calls repeat the argument lists used by the two wrapper classes, so a signature
        // change to beginContentStartup or showErrorState has to be made here as well.
        loadConfig(
            onConfigLoaded = { config ->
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
            },
            onConfigUnavailable = { message ->
                showErrorState(
                    errorMessage = errorMessage,
                    isStartupOverlayVisible = isStartupOverlayVisible,
                    isWaitingForStartupNetwork = isWaitingForStartupNetwork,
                    appState = appState,
                    message = message
                )
            }
        )
    }
}
