/*
 * Holds one accepted link, with requestId defaulting to the creation time in milliseconds.
 */
package com.jalverel.app.manager

data class AppLinkRoute(
    val requestId: Long = System.currentTimeMillis(),
    val targetUrl: String?,
    val sourceUrl: String,
    val sourceType: String
)
