package com.jalverel.app.manager

import android.net.Uri
import java.io.File

/**
 * 已同步到本地的开屏媒体资源。
 */
data class CachedSplashMediaAsset(
    val sourceUrl: String,
    val localPath: String,
    val mediaType: SplashMediaType
) {
    val fileUri: String
        get() = Uri.fromFile(File(localPath)).toString()
}
