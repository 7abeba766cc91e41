/*
 * Ties an ExoPlayer's lifetime to a Compose DisposableEffect. Leaving composition frees the
 * player.
 */
package com.jalverel.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Compose 内置启动视频的 Disposable 包装。
 *
 * 页面退出时释放 [ExoPlayer]。
 */
internal class NativeSplashVideoDisposable(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // Once released, the player cannot be used again. A new composition needs a new instance.
        exoPlayer.release()
    }
}
