/*
 * Checks how config loading drives startup. A served config opens the home page and is cached. A
 * failed fetch falls back to the last cached config, and with no cache it fails. A missing config
 * shows an error screen whose buttons work, and an offline start waits for the network. Every
 * request goes to TestServer, so unregistered paths answer 404.
 */
package com.jalverel.app

import android.net.ConnectivityManager
import android.provider.Settings
import com.jalverel.app.manager.ConfigManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ConfigTest : AppTestSupport() {
    @Test
    fun servedConfigStartsTheHomeAndIsCached() {
        val activity = launchHome("appVersion" to "9.9")
        // The home page URL is the htmlUrl that serveConfig always adds.
        assertEquals("${TestServer.BASE}/index.html", shadowOf(webView(activity)).lastLoadedUrl)
        assertEquals("9.9", ConfigManager.loadCachedConfig()?.appVersion)
    }

    @Test
    fun failedFetchFallsBackToTheCacheAndWithoutOneFails() {
        // With no cache yet, the 500 surfaces as a failure whose message carries the status code.
        TestServer.serve(TestServer.CONFIG_PATH) { MockResponse().setResponseCode(500) }
        assertEquals("获取配置失败: HTTP 500", runBlocking { ConfigManager.fetchConfig() }.exceptionOrNull()?.message)
        TestServer.serveConfig("appVersion" to "2.0")
        // This successful fetch caches version 2.0. The next 500 then returns that cached config
        // as a success.
        runBlocking { ConfigManager.fetchConfig() }
        TestServer.serve(TestServer.CONFIG_PATH) { MockResponse().setResponseCode(500) }
        assertEquals("2.0", runBlocking { ConfigManager.fetchConfig() }.getOrThrow().appVersion)
    }

    @Test
    fun noConfigShowsTheErrorScreenWhoseButtonsWork() {
        // The root path answers 200 with an empty body, while the config path stays unregistered
        // and answers 404.
        TestServer.serve("/") { MockResponse() }
        val activity = launch()
        waitFor { "获取配置失败: HTTP 404" in texts(activity) }
        click(activity, "去设置")
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Serving a config before the retry lets the reload reach the privacy step, seen through
        // its consent button.
        TestServer.serveConfig()
        click(activity, "重新加载")
        waitFor { "同意并继续" in texts(activity) }
    }

    @Test
    fun offlineStartupWaitsForTheNetwork() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        // Reports loss of the active network to every registered network callback, so startup
        // begins offline.
        connectivity.networkCallbacks.forEach { it.onLost(manager.activeNetwork!!) }
        TestServer.serveConfig()
        val activity = launch()
        // A real sleep plus one idle gives the startup coroutine time to reach its wait state
        // before the texts are read.
        Thread.sleep(200)
        idle()
        assertTrue("等待网络连接…" in texts(activity))
        // Announcing the network again lets the waiting startup go on to the privacy step.
        connectivity.networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        waitFor { "同意并继续" in texts(activity) }
        assertFalse("等待网络连接…" in texts(activity))
    }
}
