/*
 * Covers the startup screens. The cached splash asset is shown by media type for its configured
 * duration. The privacy policy screen has an accept path and an exit path. The tests also check
 * where the policy text may come from, and the splash cache's rules for type, extension and stale
 * files. Config fetches run directly through ConfigManager, so the splash cache is filled before
 * the activity starts.
 */
package com.jalverel.app

import android.content.Intent
import android.view.SurfaceView
import android.widget.ImageView
import com.jalverel.app.manager.ConfigManager
import com.jalverel.app.manager.PrivacyManager
import com.jalverel.app.manager.SplashMediaCacheManager
import com.jalverel.app.manager.SplashMediaType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashAndPrivacyTest : AppTestSupport() {
    @Test
    fun splashMediaIsSyncedAndShownByTypeAtTheNextStartForItsDuration() {
        PrivacyManager.accept()
        // Each round serves one asset type and refetches the config, so the following launch finds
        // that asset cached.
        for ((path, type) in listOf("/s.png" to SplashMediaType.IMAGE, "/s.gif" to SplashMediaType.GIF, "/s.mp4" to SplashMediaType.VIDEO)) {
            TestServer.serve(path, "media", "application/octet-stream")
            // A 400 ms duration keeps the overlay's wait well inside the waitFor limit.
            TestServer.serveConfig("splashMediaUrl" to TestServer.BASE + path, "splashDurationMs" to 400)
            runBlocking { ConfigManager.fetchConfig() }
            assertEquals(type, SplashMediaCacheManager.loadCachedAsset()?.mediaType)

            val activity = launch()
            // Exactly one image or surface view must be present: the splash's.
            val media = views(activity.window.decorView).filter { it is ImageView || it is SurfaceView }.single()
            // Only a view that Glide loaded into through a custom view target carries this tag.
            // The test uses it to tell a GIF from a still image.
            val glideTag = media.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
            when (type) {
                SplashMediaType.IMAGE -> assertTrue(media is ImageView && glideTag == null)
                SplashMediaType.GIF -> assertTrue(media is ImageView && glideTag != null)
                SplashMediaType.VIDEO -> assertTrue(media is SurfaceView)
            }
            // Finishing the page must not remove the overlay before its duration has passed; the
            // wait after it then sees the overlay go.
            finishPage(webView(activity)!!)
            assertTrue("$type", "StartupOverlay" in tags(activity))
            waitFor { "StartupOverlay" !in tags(activity) }
        }
    }

    @Test
    fun acceptingThePolicyStartsTheHome() {
        // The policy endpoint returns its HTML under data.content.
        TestServer.serve("/privacy", """{"data":{"content":"<p>政策正文</p>"}}""")
        TestServer.serveConfig("privacyPolicyUrl" to "${TestServer.BASE}/privacy")
        val activity = launch()
        // The policy is loaded with loadDataWithBaseURL rather than loadUrl, so the wait watches
        // that record.
        waitFor { webView(activity)?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        val policy = webView(activity)!!
        assertTrue("<p>政策正文</p>" in shadowOf(policy).lastLoadDataWithBaseURL.data)
        // The client claims a link in the policy and opens it through an external VIEW intent.
        assertTrue(shadowOf(policy).webViewClient.shouldOverrideUrlLoading(policy, request("https://h5.example/terms")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        click(activity, "同意并继续")
        assertTrue(PrivacyManager.isAccepted())
        // Accepting replaces the policy page with the home URL in the first WebView found.
        waitFor { webView(activity)?.let(::shadowOf)?.lastLoadedUrl == "${TestServer.BASE}/index.html" }
    }

    @Test
    fun exitFromThePolicyFinishesTheApp() {
        // A source that is not a URL is shown as plain text, which is enough to reach the exit
        // button.
        TestServer.serveConfig("privacyPolicyUrl" to "请阅读本协议")
        val activity = launch()
        waitFor { "退出应用" in texts(activity) }
        click(activity, "退出应用")
        assertTrue(activity.isFinishing)
        assertFalse(PrivacyManager.isAccepted())
    }

    @Test
    fun privacyPolicySourcesGiveTheirTextOrFail() {
        fun load(source: String) = runBlocking { ConfigManager.loadPrivacyPolicyHtml(source) }
        fun served(body: String) = TestServer.serve("/p", body).let { load("${TestServer.BASE}/p") }
        // data.html is taken over a top-level content field.
        assertTrue("<p>A</p>" in served("""{"data":{"html":"<p>A</p>"},"content":"top"}""").getOrThrow())
        // With content and html both at top level, the text of content is shown.
        assertTrue("B" in served("""{"content":"B","html":"other"}""").getOrThrow())
        // A body that is already HTML, not JSON, is returned unchanged.
        assertEquals("<html><body>C</body></html>", served("<html><body>C</body></html>").getOrThrow())
        // A source that is not a URL is wrapped as plain text inside an HTML body.
        assertTrue("<body>\n    纯文本" in load("纯文本").getOrThrow())
        // Here data exists but holds no rich-text field, and the top-level content is not used, so
        // the load fails.
        assertEquals("隐私协议接口未返回可显示的富文本字段", served("""{"data":{"title":"x"},"content":"y"}""").exceptionOrNull()?.message)
        // Malformed JSON is an error; it is not treated as HTML.
        assertNotNull(served("{not json").exceptionOrNull())
        // A blank source fails before any request is made.
        assertEquals("隐私协议地址为空", load(" ").exceptionOrNull()?.message)
        // An unregistered path answers 404, reported as HTTP 404.
        assertEquals("HTTP 404", load("${TestServer.BASE}/missing").exceptionOrNull()?.message)
    }

    @Test
    fun splashCacheRulesForTypeExtensionAndStaleAssets() {
        var hits = 0
        // Counts downloads, so the second sync can be shown to reuse the cached file.
        TestServer.serve("/m/intro.MP4?v=2") { hits++; okhttp3.mockwebserver.MockResponse().setBody("v") }
        TestServer.serve("/m/clip") { okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "video/quicktime").setBody("c") }
        fun sync(path: String?) = runBlocking {
            SplashMediaCacheManager.sync(com.jalverel.app.model.AppConfig(splashMediaUrl = path?.let { TestServer.BASE + it }))
        }
        // The query hides ".mp4" from the type check, not from the extension.
        val first = sync("/m/intro.MP4?v=2")!!
        assertEquals(SplashMediaType.IMAGE, first.mediaType)
        assertTrue(first.localPath.endsWith("splash_asset.mp4"))
        // Syncing the same URL again returns an equal asset without a new request, so hits stays
        // at 1.
        assertEquals(first, sync("/m/intro.MP4?v=2"))
        assertEquals(1, hits)
        TestServer.serve("/m/intro.MP4?v=2") { okhttp3.mockwebserver.MockResponse().setResponseCode(500) }
        // A failed download for a new URL returns null and also clears the asset cached before it.
        assertNull(sync("/m/missing"))
        assertNull(SplashMediaCacheManager.loadCachedAsset())
        val clip = sync("/m/clip")!!
        // The URL has no extension, so the Content-Type decides: video/quicktime gives VIDEO and a
        // mov file.
        assertEquals(SplashMediaType.VIDEO to "mov", clip.mediaType to clip.localPath.substringAfterLast('.'))
        // A config without a splash URL returns null and empties the cache.
        assertNull(sync(null))
        assertNull(SplashMediaCacheManager.loadCachedAsset())
    }
}
