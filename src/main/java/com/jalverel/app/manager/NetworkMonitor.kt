/*
 * Keeps a process-wide flag for whether the default network is connected. init seeds the flag once
 * from the connectivity service, then updates it from a default-network callback. Until init runs,
 * or if the service is missing, the flag stays false. Readers either collect isAvailable or poll
 * isNetworkAvailable, and both read the same state.
 */
package com.jalverel.app.manager

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 网络监听管理器
 *
 * 通过 ConnectivityManager 跟踪默认网络是否可用，启动阶段离线时据此等待网络恢复。
 */
object NetworkMonitor {

    private val availableState = MutableStateFlow(false)

    /** True while the default network is connected. */
    val isAvailable: StateFlow<Boolean> = availableState.asStateFlow()

    fun init(context: Context) {
        // An early return leaves the flag false and registers no callback, so the app then stays
        // offline.
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return
        @Suppress("DEPRECATION")
        availableState.value = connectivityManager.activeNetworkInfo?.isConnected == true
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                availableState.value = true
            }

            override fun onLost(network: Network) {
                availableState.value = false
            }
        })
    }

    fun isNetworkAvailable(): Boolean = availableState.value
}
