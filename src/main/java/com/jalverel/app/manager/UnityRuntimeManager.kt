/*
 * Holds a single UnityPlayer for the process and forwards the host activity's start, resume and
 * window focus to it. The host flags are recorded even while no player exists, so prepare can
 * replay them onto a newly created player. prepare also connects the bridge, so outgoing bridge
 * messages reach Unity's BridgeReceiver object. Scene requests go over the bridge and skip repeats
 * of the same scene and params. onDestroy detaches the bridge, destroys the player and resets
 * every flag, so a later prepare builds a fresh player.
 */
package com.jalverel.app.manager

import android.app.Activity
import android.view.View
import com.unity3d.player.UnityPlayer

object UnityRuntimeManager {

    private const val TAG = "APP.UnityRuntime"

    /**
     * Null before the first prepare and again after onDestroy.
     */
    var unityPlayer: UnityPlayer? = null
        private set
    private var isPrepared = false
    private var hostActivity: Activity? = null
    private var hostStarted = false
    private var hostResumed = false
    private var hostHasWindowFocus = false
    /**
     * Signature of the last scene sent to Unity, shared by openScene and prewarmScene; onDestroy
     * resets it to null.
     */
    private var lastRequestedSceneSignature: String? = null

    /**
     * Set by openScene and setVisible only; prewarmScene leaves it unchanged.
     */
    var isUnityVisible = false
        private set

    /**
     * The activity is rebound on every call, so Unity's currentActivity follows the current host
     * even when the existing player is reused.
     */
    fun prepare(activity: Activity) {
        bindHostActivity(activity)
        if (isPrepared && unityPlayer != null) {
            return
        }

        // Focus is read from the decor view because windowFocusChanged may have fired before the
        // player existed.
        hostHasWindowFocus = activity.window?.decorView?.hasWindowFocus() == true
        unityPlayer = UnityPlayer(activity, null)
        isPrepared = true
        syncLifecycleToPreparedPlayer()
        attachBridge()
    }

    fun bindHostActivity(activity: Activity) {
        hostActivity = activity
        UnityPlayer.currentActivity = activity
    }

    fun requestFocus() {
        unityPlayer?.requestFocus()
    }

    fun windowFocusChanged(hasFocus: Boolean) {
        hostHasWindowFocus = hasFocus
        unityPlayer?.windowFocusChanged(hasFocus)
    }

    fun getPlayerView(): View? = unityPlayer

    /**
     * Visibility and resume happen before the duplicate check, so reopening the same scene shows
     * the player again without resending the request.
     */
    fun openScene(scene: String, params: Map<String, Any>) {
        val sceneSignature = buildSceneSignature(scene, params)
        isUnityVisible = true
        resume()

        if (lastRequestedSceneSignature == sceneSignature) {
            return
        }

        BridgeManager.instance.callUnity("unity", "openScene", mapOf(
            "scene" to scene,
            "params" to params
        ))
        lastRequestedSceneSignature = sceneSignature
    }

    /**
     * Sends the request without showing or resuming the player. A later openScene with the same
     * arguments then only makes the player visible.
     */
    fun prewarmScene(scene: String, params: Map<String, Any>) {
        val sceneSignature = buildSceneSignature(scene, params)
        if (lastRequestedSceneSignature == sceneSignature) {
            return
        }

        BridgeManager.instance.callUnity("unity", "openScene", mapOf(
            "scene" to scene,
            "params" to params
        ))
        lastRequestedSceneSignature = sceneSignature
    }

    fun pause() {
        unityPlayer?.pause()
    }

    /**
     * This also marks the host as resumed for later replay. pause does not clear that flag; only
     * onPause does.
     */
    fun resume() {
        hostResumed = true
        unityPlayer?.resume()
    }

    fun onStart() {
        hostStarted = true
        unityPlayer?.onStart()
    }

    fun onStop() {
        hostStarted = false
        unityPlayer?.onStop()
    }

    fun onPause() {
        hostResumed = false
        pause()
    }

    fun onDestroy() {
        BridgeManager.instance.detachUnity()
        unityPlayer?.destroy()
        unityPlayer = null
        // Clears Unity's activity only if it still points at this host, leaving a newer bound
        // activity in place.
        if (UnityPlayer.currentActivity == hostActivity) {
            UnityPlayer.currentActivity = null
        }
        hostActivity = null
        hostStarted = false
        hostResumed = false
        hostHasWindowFocus = false
        isPrepared = false
        isUnityVisible = false
        lastRequestedSceneSignature = null
    }

    fun setVisible(visible: Boolean) {
        isUnityVisible = visible
        if (visible) {
            resume()
        } else {
            pause()
        }
    }

    private fun attachBridge() {
        BridgeManager.instance.attachUnity { json ->
            sendMessageToUnity(json)
        }
    }

    private fun sendMessageToUnity(json: String) {
        // Delivers the JSON to the OnNativeMessage method of the Unity GameObject named
        // BridgeReceiver.
        UnityPlayer.UnitySendMessage("BridgeReceiver", "OnNativeMessage", json)
    }

    private fun syncLifecycleToPreparedPlayer() {
        unityPlayer?.let { player ->
            if (hostStarted) {
                player.onStart()
            }
            if (hostResumed) {
                player.resume()
            }
            if (hostHasWindowFocus) {
                player.windowFocusChanged(true)
            }
        }
    }

    /**
     * Keys are sorted so map order does not matter: scene "shop" with {b=2, a=1} gives
     * "shop|a=1&b=2". Values are compared through their toString text.
     */
    private fun buildSceneSignature(scene: String, params: Map<String, Any>): String {
        return buildString {
            append(scene)
            append('|')
            append(
                params.entries
                    .sortedBy { it.key }
                    .joinToString("&") { "${it.key}=${it.value}" }
            )
        }
    }

    private fun debugLog(message: () -> String) {}
}
