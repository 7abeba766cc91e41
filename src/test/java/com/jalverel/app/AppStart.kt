/*
 * Runs the app once under Robolectric for inspection, with no assertions. The config comes from
 * the config system property, and the launch is either a launcher start or a VIEW of the uri
 * property. The main looper is driven for a fixed time, then the window is drawn to a PNG and key
 * screen state is printed.
 */
package com.jalverel.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import java.io.File
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (not a test; see README): serves -Dconfig=<file> at the fixed config
 * address, launches MainActivity as Android does (the launcher intent, or a VIEW intent for
 * -Duri=<deep link>), lets it run, prints what the screen shows and writes a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestSupport() {
    @Test
    fun start() {
        TestServer.serve(TestServer.CONFIG_PATH, File(System.getProperty("config", "example/config.json")).readText())
        // Fixes screen width, height and density, so the screenshot has the same pixel size on
        // every run.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-xxhdpi")
        val uri = System.getProperty("uri")
        val intent = if (uri.isNullOrBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        }
        val activity = launch(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        // 60 rounds of 50 ms looper time and 50 ms real sleep give about 3 s of each, which lets
        // network and IO work land before the capture.
        repeat(60) { idle(); Thread.sleep(50) }

        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the capture matches what the window
        // measured.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot", "target/screenshot.png")).absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("screen texts: ${texts(activity)}")
        println("startup overlay: ${"StartupOverlay" in tags(activity)}")
        // Prefers the URL Robolectric recorded for loadUrl and falls back to the WebView's own
        // url. It prints null when the screen has no WebView.
        println("web view url: ${webView(activity)?.let { shadowOf(it).lastLoadedUrl ?: it.url }}")
        println("activity finishing: ${activity.isFinishing}")
        println("screenshot: $out")
    }
}
