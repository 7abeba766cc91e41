// Stand-in for the Unity engine's lifecycle callback interface (the engine is not part of this build).
package com.unity3d.player

interface IUnityPlayerLifecycleEvents {
    fun onUnityPlayerUnloaded()

    fun onUnityPlayerQuitted()
}
