// Stand-in for the Unity engine's player view: the engine is not rebuilt here. It keeps its
// lifecycle state and the messages sent to it, nothing more.
package com.unity3d.player

import android.app.Activity
import android.widget.FrameLayout

class UnityPlayer(
    activity: Activity,
    private val lifecycleEvents: IUnityPlayerLifecycleEvents?,
) : FrameLayout(activity) {
    var isStarted = false
        private set
    var isResumed = false
        private set
    var hasWindowFocus = false
        private set
    var isDestroyed = false
        private set

    fun pause() {
        isResumed = false
    }

    fun resume() {
        isResumed = true
    }

    fun onStart() {
        isStarted = true
    }

    fun onStop() {
        isStarted = false
    }

    fun destroy() {
        isDestroyed = true
        lifecycleEvents?.onUnityPlayerUnloaded()
    }

    fun windowFocusChanged(hasFocus: Boolean) {
        hasWindowFocus = hasFocus
    }

    data class Message(val gameObject: String, val method: String, val message: String)

    companion object {
        @JvmField
        var currentActivity: Activity? = null

        /** Every message sent to the engine, oldest first. */
        @JvmField
        val sentMessages = mutableListOf<Message>()

        @JvmStatic
        fun UnitySendMessage(gameObject: String, method: String, message: String) {
            sentMessages += Message(gameObject, method, message)
        }
    }
}
