package com.jalverel.app

import org.junit.Assert.assertTrue
import org.junit.Test

class StartupTest : AppTestSupport() {
    @Test
    fun launchShowsTheDefaultSplashOverlay() {
        val activity = launch()
        assertTrue(tags(activity).containsAll(listOf("StartupOverlay", "DefaultStaticSplash")))
    }
}
