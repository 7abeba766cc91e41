/*
 * Drives the Unity bridge through a launched MainActivity. Page calls to the unity module reach
 * UnityPlayer.UnitySendMessage as JSON BridgeMessages, and the engine answers through
 * onUnityMessage. The tests read the player's static message log, so it is cleared before each
 * one. They check three rules: an opened scene shows the player full screen, later messages wait
 * for the engine's ready, and callbacks are matched by id.
 */
package com.jalverel.app

import android.view.WindowManager
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.jalverel.app.manager.BridgeManager
import com.jalverel.app.manager.PrivacyManager
import com.jalverel.app.manager.UnityRuntimeManager
import com.jalverel.app.model.BridgeMessage
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UnityTest : AppTestSupport() {
    /**
     * sentMessages is a static list, so without clearing it, messages left by earlier tests would
     * break the single() and size checks.
     */
    @Before
    fun clearEngine() = UnityPlayer.sentMessages.clear()

    /**
     * Decodes everything the engine received, and fails if any message went to a target other than
     * BridgeReceiver.OnNativeMessage.
     */
    private fun sentToUnity() = UnityPlayer.sentMessages.map {
        assertEquals("BridgeReceiver" to "OnNativeMessage", it.gameObject to it.method)
        Gson().fromJson(it.message, BridgeMessage::class.java)
    }

    private fun playerShown(activity: MainActivity) = views(activity.window.decorView).any { it is UnityPlayer }

    /**
     * Infix and binds tighter than !=, so this reads as (flags and FLAG_FULLSCREEN) != 0, checked
     * after idle(300).
     */
    private fun fullscreen(activity: MainActivity) =
        idle(300).let { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 }

    @Test
    fun pageOpensASceneAndUnityMessagesWaitForReady() {
        val activity = launchHome()
        val web = readyPage(activity)
        val answer = call(web, "unity", "openScene", mapOf("scene" to "Room", "params" to mapOf("level" to 2)))
        assertEquals(0, answer.code)
        val openScene = sentToUnity().single()
        // Gson reads JSON numbers in an untyped map as Double, so the level 2 sent by the page
        // comes back as 2.0.
        assertEquals(mapOf("scene" to "Room", "params" to mapOf("level" to 2.0)), openScene.data)
        assertTrue(playerShown(activity) && fullscreen(activity))

        // The engine has not said ready yet, so this setVolume is held back and the log still
        // holds only openScene.
        postFromPage(web, """{"id":"v","module":"unity","action":"setVolume","data":{"value":1}}""")
        assertEquals(1, sentToUnity().size)
        activity.onUnityMessage("""{"module":"unity","action":"ready"}""")
        assertEquals("setVolume", sentToUnity().last().action)

        var answered: BridgeMessage? = null
        // The reply below reuses the outgoing ping's id with type callback, and that id is what
        // routes it to this lambda.
        BridgeManager.instance.callUnity("unity", "ping") { answered = it }
        val ping = sentToUnity().last()
        activity.onUnityMessage(Gson().toJson(mapOf("id" to ping.id, "type" to "callback", "module" to "unity", "data" to mapOf("pong" to true))))
        assertEquals(true, answered?.data?.get("pong"))
    }

    @Test
    fun unityReturnsToTheWebAndPassesOtherWebviewActionsToThePage() {
        val activity = launchHome()
        val web = readyPage(activity)
        call(web, "unity", "openScene", mapOf("scene" to "Room"))
        // A webview navigate from the engine loads the URL in the page and leaves Unity: after it
        // the player is gone, not visible and the window is not full screen.
        activity.onUnityMessage("""{"module":"webview","action":"navigate","data":{"url":"https://h5.example/after"}}""")
        idle(300)
        assertEquals("https://h5.example/after", shadowOf(web).lastLoadedUrl)
        assertFalse(playerShown(activity) || UnityRuntimeManager.isUnityVisible || fullscreen(activity))
        // Other webview actions are passed on to the page unchanged.
        activity.onUnityMessage("""{"id":"u1","module":"webview","action":"share","data":{"text":"hi"}}""")
        idle()
        assertEquals("share", lastToPage(web).action)

        call(web, "unity", "openScene", mapOf("scene" to "Room"))
        assertTrue(playerShown(activity))
        // Back while the player shows closes the player and does not finish the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(playerShown(activity) || activity.isFinishing)
    }

    @Test
    fun unityHomeShowsThePlayerUntilReadyAndFollowsTheActivity() {
        PrivacyManager.accept()
        TestServer.serveConfig("homeType" to "unity", "unityScene" to "Lobby")
        val activity = launch()
        // With a unity home, the player opens at launch with the configured scene, and
        // StartupOverlay stays over it until the engine's ready.
        waitFor { playerShown(activity) }
        assertEquals("Lobby", sentToUnity().single().data["scene"])
        assertTrue(fullscreen(activity) && "StartupOverlay" in tags(activity))
        activity.onUnityMessage("""{"module":"unity","action":"ready"}""")
        waitFor { "StartupOverlay" !in tags(activity) }

        val player = UnityRuntimeManager.unityPlayer!!
        // The player follows the activity: controller pause and resume reach isResumed, and losing
        // window focus reaches hasWindowFocus.
        controller.pause()
        assertFalse(player.isResumed)
        controller.resume()
        assertTrue(player.isResumed)
        activity.onWindowFocusChanged(false)
        assertFalse(player.hasWindowFocus)

        // The page behind the player fails; a reload reuses the player, which has reported ready already.
        val web = webView(activity)!!
        val error = loadError(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED")
        shadowOf(web).webViewClient.onReceivedError(web, request("${TestServer.BASE}/index.html"), error)
        waitFor { "重新加载" in texts(activity) }
        click(activity, "重新加载")
        waitFor { "StartupOverlay" !in tags(activity) && playerShown(activity) }
    }
}
