package com.jalverel.app.model

import com.google.gson.annotations.SerializedName

/**
 * 配置模型
 * 字段与 JSON 配置一一对应
 */
data class AppConfig(
    @SerializedName("homeType")
    val homeType: String = "html",

    @SerializedName("htmlUrl")
    val htmlUrl: String = "",

    @SerializedName("unityScene")
    val unityScene: String = "Main",

    @SerializedName("unityParams")
    val unityParams: Map<String, Any> = emptyMap(),

    @SerializedName("splashMediaUrl")
    val splashMediaUrl: String? = null,

    @SerializedName("splashDurationMs")
    val splashDurationMs: Long? = null,

    @SerializedName("privacyPolicyUrl")
    val privacyPolicyUrl: String = "",

    @SerializedName("appVersion")
    val appVersion: String = "1.0.0"
)
