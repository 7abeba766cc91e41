/*
 * Refreshes the app config in the background during startup. On success the fetched config goes
 * into configState, and applySplashConfig then recomputes the splash asset, duration and
 * visible-start states from it. A failure is only logged.
 */
package com.jalverel.app

import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jalverel.app.manager.CachedSplashMediaAsset
import com.jalverel.app.manager.ConfigManager
import com.jalverel.app.model.AppConfig

internal class HybridAppScreenConfigRefresh(
    private val configState: MutableState<AppConfig?>,
    private val splashAssetState: MutableState<CachedSplashMediaAsset?>,
    private val splashDurationMsState: MutableLongState,
    private val splashVisibleStartedAtState: MutableLongState
) {
    suspend fun invoke() {
        ConfigManager.fetchConfig().onSuccess { latestConfig ->
            Log.d("APP.Splash", "启动阶段后台刷新配置成功")
            // The config is stored before the splash states are touched, so readers of configState
            // never lag behind the splash values.
            configState.value = latestConfig

            // 用最新配置刷新开屏媒体与时长。
            applySplashConfig(
                splashAssetState = splashAssetState,
                splashDurationMsState = splashDurationMsState,
                splashVisibleStartedAtState = splashVisibleStartedAtState,
                config = latestConfig
            )
        }.onFailure { error ->
            Log.w("APP.Splash", "启动阶段后台刷新配置失败: ${error.message}")
        }
    }
}
