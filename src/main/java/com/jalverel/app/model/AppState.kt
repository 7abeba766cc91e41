package com.jalverel.app.model

/**
 * 应用状态
 */
enum class AppState {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes comparisons.
     */
    STARTUP,     // 启动
    SPLASH,      // 启动页
    PRIVACY,     // 隐私政策弹窗
    CONTENT,     // 主内容区
    ERROR        // 异常状态
}
