/*
 * Persists privacy consent in its own SharedPreferences file. accept stores a true flag plus a
 * version string, isAccepted reads only the flag, and reset clears both.
 */
package com.jalverel.app.manager

import android.content.Context
import com.jalverel.app.HybridApp

/**
 * 隐私协议管理器
 *
 * 使用 SharedPreferences 持久化用户的隐私协议接受状态。
 */

object PrivacyManager {

    private const val PREFS_NAME = "hybrid_app_privacy"
    private const val KEY_ACCEPTED = "privacy_accepted"
    private const val KEY_ACCEPTED_VERSION = "privacy_accepted_version"

    /**
     * 检查用户是否已同意隐私协议
     */
    fun isAccepted(): Boolean {
        val prefs = HybridApp.getInstance()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to false, so a fresh install or a reset counts as not accepted; the stored
        // version is not checked.
        return prefs.getBoolean(KEY_ACCEPTED, false)
    }

    /**
     * 记录用户已同意隐私协议
     *
     * @param version 协议版本号（可选）
     */
    fun accept(version: String = "1.0") {
        // apply() saves asynchronously, but an isAccepted call made right after this still sees
        // true.
        HybridApp.getInstance()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACCEPTED, true)
            .putString(KEY_ACCEPTED_VERSION, version)
            .apply()
    }

    /**
     * 重置隐私状态
     */
    fun reset() {
        HybridApp.getInstance()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
