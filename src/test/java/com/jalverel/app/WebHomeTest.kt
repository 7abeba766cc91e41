/*
 * Covers MainActivity when its home is a web page, from the startup overlay to load errors, links,
 * bridge actions, back handling, capture permissions and status bar icons. Each test launches
 * against TestServer's home page and drives the WebView through its Robolectric shadow, calling
 * the WebViewClient and WebChromeClient callbacks directly in place of a real page load. Calls
 * from the page go in through postFromPage or call, and answers to the page are read back with
 * lastToPage.
 */
package com.jalverel.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WebHomeTest : AppTestSupport() {
    /**
     * Home URL, also used as the request of main-frame errors and as a history entry.
     */
    private val home = "${TestServer.BASE}/index.html"

    @Test
    fun firstFinishedPageEndsTheOverlayFlushesQueuedCallbacksAndGetsTheSafeArea() {
        val activity = launchHome()
        val web = webView(activity)!!
        // Posted before any page has finished, so its answer has to be kept until the first
        // finished page.
        postFromPage(web, """{"id":"early","module":"app","action":"getDeviceInfo"}""")
        assertTrue("StartupOverlay" in tags(activity))
        // onPageStarted injects the script that reports the page's status bar appearance,
        // recognised here by the __statusBarAppearance action name.
        shadowOf(web).webViewClient.onPageStarted(web, home, null)
        assertTrue("__statusBarAppearance" in shadowOf(web).lastEvaluatedJavascript)
        finishPage(web)
        waitFor { "StartupOverlay" !in tags(activity) }
        // The queued getDeviceInfo answer, with id early, is the last message to the page once the
        // overlay has gone.
        assertEquals("early", lastToPage(web).id)

        // A 96 px status bar inset reaches the page as the CSS variable --safe-area-inset-top with
        // the value 96.0px.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 96, 0, 0)).build()
        ViewCompat.dispatchApplyWindowInsets(web, insets)
        assertTrue("--safe-area-inset-top','96.0px'" in shadowOf(web).lastEvaluatedJavascript)
        // Marks the last script; it is still the last after the same insets are dispatched again,
        // so unchanged insets send nothing.
        web.evaluateJavascript("unchanged", null)
        ViewCompat.dispatchApplyWindowInsets(web, insets)
        assertEquals("unchanged", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun mainFrameErrorShowsTheErrorScreenAndSubresourceErrorsDoNot() {
        val activity = launchHome()
        val web = webView(activity)!!
        val error = loadError(android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED")
        // An error for a sub-resource (mainFrame = false) must not bring up the error screen.
        shadowOf(web).webViewClient.onReceivedError(web, request("$home/a.png", mainFrame = false), error)
        idle()
        assertTrue(texts(activity).none { it.startsWith("网页加载失败") })
        // The same error for the home request itself, followed by the page finishing, brings up
        // the error text with the net error description appended.
        shadowOf(web).webViewClient.onReceivedError(web, request(home), error)
        finishPage(web)
        waitFor { "网页加载失败: net::ERR_NAME_NOT_RESOLVED" in texts(activity) }
    }

    @Test
    fun appLinksOpenTheirTargetAtLaunchAndOnNewIntent() {
        val link = Uri.parse("demoapp://demoapp.example?path=https%3A%2F%2Fh5.example%2Fp%3Fa%3D1&b=2")
        val web = webView(launchHome(intent = Intent(Intent.ACTION_VIEW, link)))!!
        assertEquals("https://h5.example/p?a=1&b=2", shadowOf(web).lastLoadedUrl)
        // A link without a host still resolves to MainActivity, and as a new intent it loads its
        // path.
        val hostless = Intent(Intent.ACTION_VIEW, Uri.parse("demoapp://?path=https%3A%2F%2Fh5.example%2Fq"))
        assertEquals(MainActivity::class.java.name, web.context.packageManager.resolveActivity(hostless, 0)?.activityInfo?.name)
        controller.newIntent(hostless)
        waitFor { shadowOf(web).lastLoadedUrl == "https://h5.example/q" }
        // A link with another scheme is ignored, so the last loaded URL stays at /q.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("other://demoapp.example?path=https%3A%2F%2Fevil.example")))
        idle()
        assertEquals("https://h5.example/q", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun appBridgeActionsAnswerThePage() {
        val activity = launchHome()
        val web = readyPage(activity)
        // getDeviceInfo reports platform android. openUrl with a url answers 0 and starts an
        // activity viewing that URI; without a url it answers -1.
        assertEquals("android", call(web, "app", "getDeviceInfo").data["platform"])
        assertEquals(0, call(web, "app", "openUrl", mapOf("url" to "https://h5.example/x")).code)
        assertEquals(Uri.parse("https://h5.example/x"), shadowOf(activity).nextStartedActivity.data)
        assertEquals(-1, call(web, "app", "openUrl").code)
        // Paths are stored without the trailing slash, and a route is matched on the path inside
        // the hash fragment with its query dropped, so #/pages/home?x=1 matches /pages/home.
        val whitelist = call(web, "app", "setBackNavigationWhitelist", mapOf("paths" to listOf("/pages/home/")))
        assertEquals(listOf("/pages/home"), whitelist.data["paths"])
        assertTrue(activity.isCurrentWebRouteProtected("https://h5.example/#/pages/home?x=1"))
        assertEquals(false, call(web, "app", "clearBackNavigationWhitelist").data["enabled"])
        assertFalse(activity.isCurrentWebRouteProtected("https://h5.example/#/pages/home?x=1"))
        // An unknown app action answers code -1.
        assertEquals(-1, call(web, "app", "shake").code)
    }

    @Test
    fun backGoesBackInHistoryThenAsksForASecondPressToExit() {
        val activity = launchHome()
        val web = readyPage(activity)
        idle(2500)
        // With two history entries, back goes back in the WebView instead of starting the exit
        // flow.
        shadowOf(web).pushEntryToHistory(home)
        shadowOf(web).pushEntryToHistory("https://h5.example/pages/cart")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(home, web.url)

        shadowOf(web).pushEntryToHistory("https://h5.example/pages/cart")
        // Once the current path is whitelisted, back stops going back in history: it shows the
        // exit prompt toast and keeps the URL, and a second press 1000 later finishes the
        // activity.
        call(web, "app", "setBackNavigationWhitelist", mapOf("paths" to listOf("/pages/cart")))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertEquals("https://h5.example/pages/cart", web.url)
        assertFalse(activity.isFinishing)
        idle(1000)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun capturePermissionsGoThroughTheRuntimeFlow() {
        val activity = launchHome()
        val chrome = shadowOf(webView(activity)!!).webChromeClient
        val chosen = mutableListOf<Array<Uri>?>()
        // Builds chooser params that ask for capture with the given accept types; every other
        // member answers null.
        fun params(vararg types: String) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = true
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        // A denied runtime permission answers the page's chooser callback with null, so the page
        // is not left waiting.
        chrome.onShowFileChooser(null, ValueCallback { chosen += it }, params("image/*"))
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf<Array<Uri>?>(null), chosen)

        var granted: Array<String>? = null
        // A page request for video capture leads to a runtime request for CAMERA and RECORD_AUDIO,
        // and once those are granted, the page request is granted for exactly the video resource.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(home)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() = Unit
        }
        chrome.onPermissionRequest(request)
        idle()
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

        // Image and video accept types give a system chooser whose initial intents are an image
        // capture and a video capture, in that order.
        chrome.onShowFileChooser(null, ValueCallback { chosen += it }, params("image/*", "video/*"))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val captures = chooser.getParcelableArrayListExtra<Intent>(Intent.EXTRA_INITIAL_INTENTS)!!
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE), captures.map { it.action })
        // The camera writes the photo where it was asked and answers without data.
        @Suppress("DEPRECATION")
        val photo = captures[0].getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the photo through the content resolver to the output URI, as a camera would.
        activity.contentResolver.openOutputStream(photo)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        // parseResult gives null for a null data intent, so the chosen URI can only come from the
        // photo URI the app handed to the camera.
        withChooserResultParsing { shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null) }
        assertEquals(listOf(photo), chosen.last()?.toList())
    }

    /**
     * Plays the device's WebView provider, which Robolectric lacks, for FileChooserParams.parseResult:
     * a RESULT_OK answer's data URI, else null.
     */
    private fun withChooserResultParsing(block: () -> Unit) {
        // sProviderInstance is the static provider field of WebViewFactory; the proxy stored in it
        // answers for WebView's provider.
        val provider = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        val loader = WebViewFactoryProvider::class.java.classLoader
        // Every method called on this Statics proxy gets the same answer: args[0] is the result
        // code and args[1] the data intent, so RESULT_OK with data gives one URI and anything else
        // gives null.
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        // Every method on the provider proxy returns the Statics proxy.
        provider.set(null, Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        // The field is set back to null even if block throws, so later tests do not see the proxy.
        try { block() } finally { provider.set(null, null) }
    }

    @Test
    fun statusBarIconsFollowThePageSample() {
        val activity = launchHome()
        val web = readyPage(activity)
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // isAppearanceLightStatusBars true means dark icons, so darkIcons true with luminance 0.9
        // turns it on and darkIcons false with 0.1 turns it off.
        postFromPage(web, """{"module":"app","action":"__statusBarAppearance","data":{"darkIcons":true,"luminance":0.9}}""")
        idle(300)
        assertTrue(bars.isAppearanceLightStatusBars)
        postFromPage(web, """{"module":"app","action":"__statusBarAppearance","data":{"darkIcons":false,"luminance":0.1}}""")
        idle(300)
        assertFalse(bars.isAppearanceLightStatusBars)
    }
}
