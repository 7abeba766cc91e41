/*
 * Checks launch while the config answer is held back one second: the Application is HybridApp's
 * instance, and the activity carries both the StartupOverlay and the DefaultStaticSplash tags.
 */
package com.jalverel.app

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartupTest : AppTestSupport() {
    @Test
    fun launchShowsTheDefaultSplashOverlayWhileTheConfigLoads() {
        TestServer.serve(TestServer.CONFIG_PATH) { MockResponse().setHeadersDelay(1, TimeUnit.SECONDS) }
        val activity = launch()
        assertSame(RuntimeEnvironment.getApplication(), HybridApp.getInstance())
        assertTrue(tags(activity).containsAll(listOf("StartupOverlay", "DefaultStaticSplash")))
    }
}
