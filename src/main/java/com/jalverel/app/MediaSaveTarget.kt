package com.jalverel.app

/** 媒体保存目标类型。 */
internal enum class MediaSaveTarget { IMAGE, VIDEO, FILE }
