/*
 * Configures a Glide GIF request so the splash GIF plays a single time from its first frame. Load
 * failures are logged and left to Glide.
 */
package com.jalverel.app

import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * 启动页 GIF 加载监听器。
 *
 * 加载成功后只播放一次，并从第一帧开始；加载失败时记录日志。
 */
internal class NativeSplashGifListener(private val imageView: ImageView) : RequestListener<GifDrawable> {
    /**
     * Returning false leaves failure handling to Glide, so any error drawable configured on the
     * request can still be applied to the target.
     */
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<GifDrawable>,
        isFirstResource: Boolean,
    ): Boolean {
        // Both the message and the throwable may be null; the safe call writes "null" into the
        // text instead of throwing.
        Log.e("APP.Splash", "原生启动 GIF 加载失败: ${e?.message}", e)
        return false
    }

    /**
     * Returning true tells Glide the resource is handled, so Glide does not set it on the target.
     * That is why the drawable is applied to imageView here by hand.
     */
    override fun onResourceReady(
        resource: GifDrawable,
        model: Any,
        target: Target<GifDrawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean,
    ): Boolean {
        // A loop count of 1 stops the animation after one pass instead of repeating.
        resource.setLoopCount(1)
        imageView.setImageDrawable(resource)
        // Starting only after the drawable is attached means the one playback begins at frame zero
        // and is visible.
        resource.startFromFirstFrame()
        return true
    }
}
