/*
 * Wraps the app's startup step in one callable object that holds shared Compose state holders.
 * Calling it runs loadConfig with two callbacks. A loaded config leads to beginContentStartup with
 * the config, splash, timing, visibility, network-wait, app-state and session holders. An
 * unavailable config leads to showErrorState with the error, overlay, network-wait and app-state
 * holders. The holders are passed by reference, so the called functions change the same state that
 * the UI reads.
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
 * App 主页面所依赖的启动数据加载器。
 *
 * 加载远程配置，成功后开始内容启动，失败时显示错误状态。
 */
internal class StartupContentLauncher(
    private val config: MutableState<AppConfig?>,
    private val splashAsset: MutableState<CachedSplashMediaAsset?>,
    private val splashDurationMs: MutableLongState,
    private val splashVisibleStartedAt: MutableLongState,
    private val isHomeContentReady: MutableState<Boolean>,
    private val isStartupOverlayVisible: MutableState<Boolean>,
    private val isWaitingForStartupNetwork: MutableState<Boolean>,
    private val appState: MutableState<AppState>,
    private val contentStartupSession: MutableIntState,
    private val errorMessage: MutableState<String>,
) {
    /**
     * Being an operator invoke, it is called as launcher(scope) from a suspending context. It
     * finishes when loadConfig returns.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // The stored config holder goes in as configState, and the freshly loaded value goes in as
        // config. loadConfig decides which callback runs. The success path passes
        // contentStartupSession, while the failure path passes only errorMessage and the three
        // visibility or state holders.
        loadConfig(
            onConfigLoaded = { loadedConfig ->
                beginContentStartup(
                    configState = config,
                    splashAsset = splashAsset,
                    splashDurationMs = splashDurationMs,
                    splashVisibleStartedAt = splashVisibleStartedAt,
                    isHomeContentReady = isHomeContentReady,
                    isStartupOverlayVisible = isStartupOverlayVisible,
                    isWaitingForStartupNetwork = isWaitingForStartupNetwork,
                    appState = appState,
                    contentStartupSession = contentStartupSession,
                    config = loadedConfig,
                )
            },
            onConfigUnavailable = { message ->
                showErrorState(
                    errorMessage = errorMessage,
                    isStartupOverlayVisible = isStartupOverlayVisible,
                    isWaitingForStartupNetwork = isWaitingForStartupNetwork,
                    appState = appState,
                    message = message,
                )
            },
        )
    }
}
