package com.jalverel.app.model

import com.google.gson.annotations.SerializedName

/**
 * Bridge 消息载体
 * 以 JSON 形式序列化
 */
data class BridgeMessage(
    @SerializedName("id")
    val id: String = "",

    @SerializedName("type")
    val type: String = "call",

    @SerializedName("module")
    val module: String = "",

    @SerializedName("action")
    val action: String = "",

    @SerializedName("data")
    val data: Map<String, Any?> = emptyMap(),

    @SerializedName("code")
    val code: Int = 0,

    @SerializedName("message")
    val message: String = "成功"
)
