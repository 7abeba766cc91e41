/*
 * Shared harness for the Robolectric tests. One part is a local HTTPS MockWebServer that answers
 * from a path-keyed table. The other is a base class that launches MainActivity, drives the main
 * looper, reads Compose semantics and the view tree, and plays the web page's side of the JS
 * bridge. Tests register responses before launching. tearDown destroys every launched activity,
 * clears the responses and resets process-wide app state, so each test starts fresh. postFromPage
 * and call send messages as the page would; lastToPage decodes the reply carried in the last
 * script the WebView evaluated.
 */
package com.jalverel.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.Gson
import com.jalverel.app.manager.AppLinkManager
import com.jalverel.app.manager.JSBridgeInterface
import com.jalverel.app.manager.PrivacyManager
import com.jalverel.app.manager.UnityRuntimeManager
import com.jalverel.app.model.BridgeMessage
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.coroutines.ContinuationInterceptor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The local HTTPS server that stands for every address, the fixed config address included. */
object TestServer {
    /**
     * Path of the config document; serveConfig and AppStart register their body here.
     */
    const val CONFIG_PATH = "/APP_NEW/hybrid_android_xiaomi.json"
    /**
     * Origin used to build the URLs that tests serve, such as the home page's htmlUrl.
     */
    const val BASE = "https://static.hybridapp.example"
    /**
     * Maps a request path, query string included, to a factory that builds a new response for each
     * request. Any path without an entry gets 404.
     */
    val responses = ConcurrentHashMap<String, () -> MockResponse>()

    /**
     * Built on first use. It loads the server key from a PKCS12 keystore in the test resources,
     * builds a TLS context with it and starts listening on 443. The server then lives for the rest
     * of the JVM.
     */
    private val server: MockWebServer by lazy {
        val keyStore = java.security.KeyStore.getInstance("PKCS12")
        keyStore.load(java.io.File("src/test/resources/test-tls.p12").inputStream(), "changeit".toCharArray())
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        MockWebServer().apply {
            // false means the server answers plain HTTPS rather than acting as a tunnelling proxy.
            useHttps(tls.socketFactory, false)
            dispatcher = object : Dispatcher() {
                // The factory is invoked anew for each request. A lambda with side effects, such
                // as a hit counter, therefore runs once per request.
                override fun dispatch(request: RecordedRequest) =
                    responses[request.path]?.invoke() ?: MockResponse().setResponseCode(404)
            }
            // 443 is the default HTTPS port, so URLs built from BASE carry no port number.
            start(443)
        }
    }

    fun serve(path: String, body: String, contentType: String = "application/json") =
        serve(path) { MockResponse().setHeader("Content-Type", contentType).setBody(body) }

    fun serve(path: String, response: () -> MockResponse) {
        // Touching the lazy property starts the server before the first response is registered.
        server
        responses[path] = response
    }

    /**
     * Every served config carries an htmlUrl at BASE/index.html. Later pairs override earlier
     * keys, so passing htmlUrl replaces it. Example: serveConfig("appVersion" to "9.9") serves
     * {"htmlUrl":"…/index.html","appVersion":"9.9"}.
     */
    fun serveConfig(vararg fields: Pair<String, Any>) =
        serve(CONFIG_PATH, Gson().toJson(mapOf("htmlUrl" to "$BASE/index.html") + fields))
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTestSupport {
    /**
     * Every controller launched in the current test, so tearDown can destroy all of them and not
     * only the last.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Robolectric empties the main looper between tests. A Compose main-dispatcher run queued after
     * the last test's idle is lost with it, and the dispatcher, still marked as scheduled, never
     * schedules again. Its callback is run once here, which also runs what it still holds.
     */
    @Before
    fun runLostComposeDispatch() {
        // Looks up the main dispatcher's private dispatchCallback by name through reflection. The
        // field must exist under that name in the Compose library on the classpath.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        (callback as Choreographer.FrameCallback).doFrame(System.nanoTime())
    }

    @After
    fun tearDown() {
        // runCatching stops a failing lifecycle step on one controller from skipping the remaining
        // teardown.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        TestServer.responses.clear()
        // AppLinkManager keeps the last route for the process; a new test starts without one.
        val route = AppLinkManager::class.java.getDeclaredField("currentRouteState").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (route.get(AppLinkManager) as MutableState<Any?>).value = null
        // Releases any Unity runtime a test started; the manager is process-wide and would carry
        // it into the next test.
        UnityRuntimeManager.onDestroy()
        // Compose's main dispatcher stays scheduled for a queued run; it must run before the next test.
        idle(500)
    }

    /**
     * Reassigned by each launch to the newest controller; helpers that need the live activity read
     * controller.get().
     */
    lateinit var controller: ActivityController<MainActivity>

    fun launch(intent: Intent? = null): MainActivity {
        // setup() runs create, start, postCreate, resume and visible before returning.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controllers += controller
        // One 50 ms idle lets posted startup work run before the activity is handed back.
        idle()
        return controller.get()
    }

    /** Launches with privacy accepted and a served config, and waits for the home's WebView. */
    fun launchHome(vararg fields: Pair<String, Any>, intent: Intent? = null): MainActivity {
        // Accepting first takes launch past the privacy step straight to the home page.
        PrivacyManager.accept()
        TestServer.serveConfig(*fields)
        // Waits only until loadUrl has been called on the WebView, not until the page finishes;
        // readyPage adds finishPage for that.
        return launch(intent).also { activity -> waitFor { webView(activity)?.let(::shadowOf)?.lastLoadedUrl != null } }
    }

    /**
     * Advances the main looper's clock by ms and runs everything due within that window.
     */
    fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [condition] holds; background work (network, IO) runs meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        // Runs at most 400 rounds of 50 ms looper time and 25 ms real sleep, which is 20 s of
        // looper time and at least 10 s of wall time. After that the final check throws
        // IllegalStateException.
        repeat(400) {
            if (condition()) return
            idle()
            // The real sleep lets OkHttp and IO threads make progress, which idling the looper
            // alone does not give them.
            Thread.sleep(25)
        }
        // One last check after the loop, so a condition met during the final round still passes.
        check(condition()) { "condition not reached" }
    }

    private fun nodes(activity: MainActivity): List<SemanticsNode> {
        // Finds the Compose host view through RootForTest. Without Compose content there are no
        // semantics, and every text or tag query returns an empty list.
        val root = views(activity.window.decorView).filterIsInstance<RootForTest>().firstOrNull() ?: return emptyList()
        // Walks the unmerged tree depth-first, parent before children. Results keep tree order and
        // include nodes that a merged tree would fold into their parents.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * A node can carry several text strings, and all of them are flattened into one list.
     */
    fun texts(activity: MainActivity) =
        nodes(activity).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    fun tags(activity: MainActivity) = nodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /** Clicks the button whose label is [label]. */
    fun click(activity: MainActivity, label: String) {
        // Takes the first node whose text equals label exactly; first throws
        // NoSuchElementException when none does.
        val node = nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        // Climbs from the text node to the nearest ancestor with an OnClick action, since the
        // label may sit in a child of the clickable node. The action is invoked directly, without
        // a touch event.
        generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Depth-first list of a view and all its descendants, each parent before its children.
     */
    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }.orEmpty())

    /**
     * First WebView in tree order. The policy screen and the home page both use one, so the result
     * depends on which screen is showing.
     */
    fun webView(activity: MainActivity) = views(activity.window.decorView).filterIsInstance<WebView>().firstOrNull()

    /** Plays the page: posts [json] through the NativeBridge object that the WebView holds. */
    fun postFromPage(webView: WebView, json: String) {
        (shadowOf(webView).getJavascriptInterface("NativeBridge") as JSBridgeInterface).postMessage(json)
        // The idle runs the bridge's main-thread work and any reply it sends to the page.
        idle()
    }

    /** Plays the page calling [module].[action]; returns the callback native code sent back. */
    fun call(webView: WebView, module: String, action: String, data: Map<String, Any> = emptyMap()): BridgeMessage {
        // A time-based id tells this call's reply apart from earlier ones.
        val id = "call-${System.nanoTime()}"
        postFromPage(webView, Gson().toJson(mapOf("id" to id, "module" to module, "action" to action, "data" to data)))
        // Waits for a reply carrying this id. runCatching counts a missing script, or one in
        // another shape, as not yet.
        waitFor { runCatching { lastToPage(webView).id == id }.getOrDefault(false) }
        return lastToPage(webView)
    }

    /** The last message that native code sent to the page. */
    fun lastToPage(webView: WebView): BridgeMessage {
        // Only the most recent evaluateJavascript is kept, so a later message to the page hides an
        // earlier one.
        val script = shadowOf(webView).lastEvaluatedJavascript
        // Expects the script to call _onNativeBase64 with one quoted payload; the !! throws when
        // the last script has any other shape.
        val encoded = Regex("_onNativeBase64\\('([^']*)'\\)").find(script)!!.groupValues[1]
        // The payload decodes from Base64 without line wrapping to UTF-8 JSON for one
        // BridgeMessage.
        return Gson().fromJson(String(Base64.decode(encoded, Base64.NO_WRAP)), BridgeMessage::class.java)
    }

    /** A WebView request for [url], as WebView hands it to its client. */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A WebView load error, as WebView hands it to its client. */
    fun loadError(code: Int, description: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = description
    }

    /** The home's WebView once its first page has finished. */
    fun readyPage(activity: MainActivity) = webView(activity)!!.also(::finishPage)

    /**
     * Answers the open runtime permission request as the user would, with [result] for each: the
     * platform's REQUEST_PERMISSIONS activity comes back with its result.
     */
    fun answerPermissions(activity: MainActivity, result: Int) = shadowOf(activity).nextStartedActivityForResult.intent.let { asked ->
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Only a grant changes the app's permission state; a denial leaves every asked permission
        // ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(*names)
        // The answer mirrors the platform's result: the asked names plus one result per name, each
        // equal to result.
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        // Delivers the answer as the result of that same request intent, so the activity's
        // permission callback receives it.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer)
        idle()
    }

    /** Marks the page as loaded, as the WebView does when its first page finishes. */
    fun finishPage(webView: WebView) {
        // Calls the client's onPageFinished directly, because Robolectric's WebView loads nothing
        // and never finishes a page by itself.
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        idle()
    }
}
