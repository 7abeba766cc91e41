/*
 * Fetches the app configuration over HTTP on the IO dispatcher, runs splash media sync on it, and
 * stores it as Gson JSON in SharedPreferences so later failures can fall back to it. Any network,
 * HTTP or parse failure in fetchConfig goes through loadCachedOrFail, which returns the cached
 * copy if it decodes and otherwise a failure carrying the reason. Privacy policy loading uses the
 * same OkHttp client. Input that is not an http(s) URL is wrapped directly. Fetched bodies are
 * unwrapped from JSON when they look like an object, and every path ends in
 * buildPrivacyHtmlDocument.
 */
package com.jalverel.app.manager

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.jalverel.app.HybridApp
import com.jalverel.app.model.AppConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 配置管理器
 *
 * 职责：
 * 1. 从远程服务器获取应用配置
 * 2. 将配置缓存到 SharedPreferences
 * 3. 提供隐私协议 HTML 内容的加载
 */

object ConfigManager {

    /**
     * Preference file and key holding the last successfully fetched config.
     */
    private const val PREFS_NAME = "hybrid_app_config"
    private const val KEY_CONFIG_JSON = "config_json"

    /**
     * Shared by both loaders; a connect wait over 10 s or a read wait over 15 s throws, and the
     * catch blocks below handle it.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * 从远程 URL 获取应用配置（失败时回退本地缓存）
     */
    suspend fun fetchConfig(): Result<AppConfig> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://static.hybridapp.example/APP_NEW/hybrid_android_xiaomi.json")
                .get()
                .build()

            // execute() blocks the thread, which is why the whole call runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                // Non-2xx statuses prefer the cache: a 503 yields the cached config, or a failure
                // reading "获取配置失败: HTTP 503" when no cache exists.
                return@withContext loadCachedOrFail("HTTP ${response.code}")
            }

            val body = response.body?.string() ?: ""
            val config = gson.fromJson(body, AppConfig::class.java)
            // Sync runs before caching, so an exception thrown here skips saveConfigCache and
            // takes the cache fallback path instead.
            SplashMediaCacheManager.sync(config)

            // apply() writes asynchronously, so the result is returned without waiting for the
            // write to finish.
            saveConfigCache(config)
            Result.success(config)
        } catch (e: Exception) {
            // Covers timeouts, I/O errors and Gson syntax errors alike; each of these prefers the
            // cached copy over failing.
            loadCachedOrFail(e.message ?: "Unknown error")
        }
    }

    /**
     * 读取本地缓存的配置。
     */
    fun loadCachedConfig(): AppConfig? = loadConfigCache()

    /**
     * 加载隐私协议正文 HTML。
     *
     * source 可以是：
     * 1. HTML 页面地址；
     * 2. 返回 HTML 字段的 JSON 接口；
     * 3. 直接的正文内容。
     */
    suspend fun loadPrivacyPolicyHtml(source: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            if (source.isBlank()) {
                return@withContext Result.failure(Exception("隐私协议地址为空"))
            }

            // 非 http(s) 地址时视为正文内容直接包装。
            if (!source.startsWith("http://") && !source.startsWith("https://")) {
                return@withContext Result.success(buildPrivacyHtmlDocument(source))
            }

            val request = Request.Builder()
                .url(source)
                .get()
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                // Unlike fetchConfig, privacy loading has no cached fallback, so an HTTP error
                // goes straight back to the caller.
                return@withContext Result.failure(Exception("HTTP ${response.code}"))
            }

            // An absent body becomes "", which does not start with "{" and is therefore wrapped as
            // an empty HTML page.
            val body = response.body?.string().orEmpty()
            Result.success(extractPrivacyHtml(body))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun loadCachedOrFail(errorMsg: String): Result<AppConfig> {
        val cached = loadConfigCache()
        return if (cached != null) {
            Result.success(cached)
        } else {
            Result.failure(Exception("获取配置失败: $errorMsg"))
        }
    }

    private fun saveConfigCache(config: AppConfig) {
        HybridApp.getInstance()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONFIG_JSON, gson.toJson(config))
            .apply()
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON fails to parse, so a
     * corrupt cache behaves like an empty one.
     */
    private fun loadConfigCache(): AppConfig? {
        val json = HybridApp.getInstance()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CONFIG_JSON, null) ?: return null

        return try {
            gson.fromJson(json, AppConfig::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only bodies that start with "{" after trimming are treated as JSON. An HTML page or a JSON
     * array is passed straight to buildPrivacyHtmlDocument.
     */
    private fun extractPrivacyHtml(responseBody: String): String {
        val body = responseBody.trim()
        if (!body.startsWith("{")) {
            return buildPrivacyHtmlDocument(body)
        }

        // Malformed JSON throws here, and loadPrivacyPolicyHtml's catch turns that into a failure.
        val root = JsonParser.parseString(body).asJsonObject
        // An object-valued "data" wins and is searched for content, html and data, in that order;
        // otherwise the top-level data, content and html are tried. For example,
        // {"data":{"html":"<p>x</p>"}} yields "<p>x</p>", but {"content":"t","data":{}} throws
        // because the object branch is chosen first and has no usable field.
        val html = when {
            root.has("data") && root.get("data").isJsonObject -> {
                val dataObj = root.getAsJsonObject("data")
                when {
                    dataObj.has("content") && dataObj.get("content").isJsonPrimitive -> dataObj.get("content").asString
                    dataObj.has("html") && dataObj.get("html").isJsonPrimitive -> dataObj.get("html").asString
                    dataObj.has("data") && dataObj.get("data").isJsonPrimitive -> dataObj.get("data").asString
                    else -> throw IllegalArgumentException("隐私协议接口未返回可显示的富文本字段")
                }
            }
            root.has("data") && root.get("data").isJsonPrimitive -> root.get("data").asString
            root.has("content") && root.get("content").isJsonPrimitive -> root.get("content").asString
            root.has("html") && root.get("html").isJsonPrimitive -> root.get("html").asString
            else -> throw IllegalArgumentException("隐私协议接口未返回可显示的富文本字段")
        }

        return buildPrivacyHtmlDocument(html)
    }

    private fun buildPrivacyHtmlDocument(body: String): String {
        // A body that already contains "<html" in any letter case is returned unchanged. Fragments
        // and plain text are inserted as-is into a fixed page with utf-8 and viewport meta tags.
        if (body.contains("<html", ignoreCase = true)) {
            return body
        }

        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="utf-8" />
                <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1" />
                <style>
                    body {
                        margin: 0;
                        padding: 16px;
                        color: #1f2937;
                        font-size: 15px;
                        line-height: 1.75;
                        background: #f5f7ff;
                        word-break: break-word;
                    }
                    img, video, iframe, table {
                        max-width: 100%;
                    }
                    p {
                        margin: 0 0 12px;
                    }
                </style>
            </head>
            <body>
                $body
            </body>
            </html>
        """.trimIndent()
    }
}
