/*
 * Stores itself for global access when created, then starts network monitoring and the WeChat SDK.
 */
package com.jalverel.app

import android.app.Application
import com.jalverel.app.manager.NetworkMonitor
import com.jalverel.app.sdk.WeChatSDK

class HybridApp : Application() {
    companion object {
        private lateinit var instance: HybridApp

        /**
         * Throws UninitializedPropertyAccessException if called before onCreate runs.
         */
        fun getInstance(): HybridApp {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the init calls, so code they run can already reach getInstance.
        instance = this
        // 初始化网络监听管理器
        NetworkMonitor.init(this)
        // 初始化微信SDK
        WeChatSDK.init(this)
    }
}
