/*
 * Keeps one downloaded splash asset in the app cache directory, and stores its source URL, local
 * path and media type as JSON in private shared preferences. sync compares the configured URL with
 * the stored record and reuses the file when the URL matches and the file is still on disk.
 * Otherwise it downloads the URL, picks a media type and file extension from the URL and
 * Content-Type, writes the file, and saves a new record. A blank or missing URL clears the stored
 * asset, and a failed download clears any record that came from a different URL.
 */
package com.jalverel.app.manager

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.jalverel.app.HybridApp
import com.jalverel.app.model.AppConfig
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object SplashMediaCacheManager {

    private const val PREFS_NAME = "hybrid_app_splash_media"
    private const val KEY_MEDIA_JSON = "media_json"
    private const val CACHE_DIR_NAME = "splash_media"

    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Returns null when nothing is stored, when the JSON does not parse, or when the recorded file
     * has since been removed from the cache.
     */
    fun loadCachedAsset(): CachedSplashMediaAsset? {
        val prefs = HybridApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_MEDIA_JSON, null) ?: return null
        val cached = try {
            gson.fromJson(json, CachedSplashMediaAsset::class.java)
        } catch (_: Exception) {
            null
        } ?: return null

        return if (File(cached.localPath).exists()) cached else null
    }

    /**
     * The request runs through execute, which blocks the calling thread until the response arrives
     * or the 10 s connect or 30 s read timeout expires.
     */
    suspend fun sync(config: AppConfig): CachedSplashMediaAsset? {
        // A null or blank URL means no splash media is configured, so the stored file and record
        // are both removed.
        val sourceUrl = config.splashMediaUrl?.takeIf { it.isNotBlank() } ?: run {
            clear()
            return null
        }

        // loadCachedAsset already drops records whose file is gone, so a non-null existing always
        // points at a file that exists.
        val existing = loadCachedAsset()
        if (existing != null && existing.sourceUrl == sourceUrl && File(existing.localPath).exists()) {
            return existing
        }

        return try {
            val request = Request.Builder().url(sourceUrl).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    clearIfStale(existing, sourceUrl)
                    return if (existing?.sourceUrl == sourceUrl) existing else null
                }

                val body = response.body ?: run {
                    clearIfStale(existing, sourceUrl)
                    return if (existing?.sourceUrl == sourceUrl) existing else null
                }

                val mediaType = resolveMediaType(sourceUrl, response.header("Content-Type"))
                val extension = resolveExtension(sourceUrl, response.header("Content-Type"), mediaType)
                val cacheDir = File(HybridApp.getInstance().cacheDir, CACHE_DIR_NAME).apply { mkdirs() }
                // The file name is fixed, so a new download with the same extension overwrites the
                // old file in place instead of adding another.
                val target = File(cacheDir, "splash_asset.$extension")

                body.byteStream().use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                }

                // Remove the previous asset when it was stored under a different file name
                if (existing != null && existing.localPath != target.absolutePath) {
                    File(existing.localPath).delete()
                }

                val cached = CachedSplashMediaAsset(sourceUrl, target.absolutePath, mediaType)
                save(cached)
                cached
            }
        } catch (_: Exception) {
            // Network and I/O errors are swallowed and give null, so callers see a download
            // failure the same way as having no asset.
            clearIfStale(existing, sourceUrl)
            null
        }
    }

    /**
     * Deletes the recorded file first, because once the preference key is removed the path is no
     * longer known; apply writes the removal asynchronously.
     */
    fun clear() {
        loadCachedAsset()?.let { File(it.localPath).delete() }
        HybridApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_MEDIA_JSON)
            .apply()
    }

    private fun save(cached: CachedSplashMediaAsset) {
        HybridApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MEDIA_JSON, gson.toJson(cached))
            .apply()
    }

    /**
     * Only a record for a different URL is removed, so a failed fetch never deletes the asset for
     * the URL currently requested.
     */
    private fun clearIfStale(existing: CachedSplashMediaAsset?, newSourceUrl: String) {
        if (existing != null && existing.sourceUrl != newSourceUrl) {
            clear()
        }
    }

    /**
     * Video is checked before GIF: "clip.MP4" with Content-Type "image/png" gives VIDEO,
     * "image/gif" on any URL gives GIF, and anything unmatched falls back to IMAGE.
     */
    private fun resolveMediaType(url: String, contentType: String?): SplashMediaType {
        val lowerUrl = url.lowercase()
        val lowerType = contentType?.lowercase().orEmpty()
        return when {
            lowerType.startsWith("video/") || lowerUrl.endsWith(".mp4") || lowerUrl.endsWith(".mov") || lowerUrl.endsWith(".webm") -> SplashMediaType.VIDEO
            lowerType.contains("gif") || lowerUrl.endsWith(".gif") -> SplashMediaType.GIF
            else -> SplashMediaType.IMAGE
        }
    }

    /**
     * The path suffix wins over Content-Type: "a/b/Logo.JPG?v=2" gives "jpg", because
     * lastPathSegment excludes the query string.
     */
    private fun resolveExtension(url: String, contentType: String?, mediaType: SplashMediaType): String {
        val uri = Uri.parse(url)
        // A segment with no dot gives "", so the choice falls through to Content-Type. For
        // example, "video/quicktime" gives "mov", and an unmatched VIDEO gives "mp4".
        val fromPath = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase().orEmpty()
        if (fromPath.isNotBlank()) return fromPath

        val lowerType = contentType?.lowercase().orEmpty()
        return when {
            lowerType.contains("gif") -> "gif"
            lowerType.contains("png") -> "png"
            lowerType.contains("jpeg") || lowerType.contains("jpg") -> "jpg"
            lowerType.contains("mp4") -> "mp4"
            lowerType.contains("quicktime") -> "mov"
            mediaType == SplashMediaType.VIDEO -> "mp4"
            mediaType == SplashMediaType.GIF -> "gif"
            else -> "png"
        }
    }
}
