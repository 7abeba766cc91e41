/*
 * Turns the data URI of an incoming intent into an AppLinkRoute and publishes it as Compose state.
 * handleIntent rejects intents with no data or with an unsupported scheme or host. parse then
 * takes the "path" query parameter as the target URL and appends the link's other query parameters
 * to it. Each accepted link replaces the previous route, and UI that reads currentRoute
 * recomposes.
 */
package com.jalverel.app.manager

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

private const val APP_LINK_TAG = "APP.AppLink"

private const val APP_LINK_SCHEME = "demoapp"

private const val APP_LINK_SCHEME_HOST = "${APP_LINK_SCHEME}.example"

private const val APP_LINK_TARGET_PATH_KEY = "path"

object AppLinkManager {

    /**
     * This is Compose state, so composables reading currentRoute recompose on each new link. It
     * stays null until the first accepted link.
     */
    private val currentRouteState = mutableStateOf<AppLinkRoute?>(null)

    val currentRoute: AppLinkRoute?
        get() = currentRouteState.value

    /**
     * Returns true only when a data URI exists and passes isSupportedUri. Otherwise the current
     * route is left unchanged.
     */
    fun handleIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        val route = parse(uri) ?: return false

        setCurrentRoute(route)

        Log.d(
            APP_LINK_TAG,
            "接收到 Scheme sourceType=${route.sourceType} sourceUrl=${route.sourceUrl} targetUrl=${route.targetUrl ?: "<default>"}"
        )
        return true
    }

    private fun parse(uri: Uri): AppLinkRoute? {
        if (!uri.isSupportedUri()) return null

        // A missing or blank "path" gives a null targetUrl, which is logged as <default>, but a
        // route is still produced.
        val targetUrl = uri.getQueryParameter(APP_LINK_TARGET_PATH_KEY)
            ?.takeIf { it.isNotBlank() }
            ?.let { mergeExtraQueryParameters(it, uri) }

        return AppLinkRoute(
            targetUrl = targetUrl,
            sourceUrl = uri.toString(),
            sourceType = "scheme"
        )
    }

    /**
     * The comparison ignores case. The scheme must equal APP_LINK_SCHEME, and the host must be
     * absent, empty or equal to APP_LINK_SCHEME_HOST.
     */
    private fun Uri.isSupportedUri(): Boolean {
        val normalizedScheme = scheme?.lowercase(Locale.ROOT).orEmpty()
        val normalizedHost = host?.lowercase(Locale.ROOT).orEmpty()
        val hostMatched = normalizedHost.isEmpty() || normalizedHost == APP_LINK_SCHEME_HOST
        return normalizedScheme == APP_LINK_SCHEME && hostMatched
    }

    /**
     * Example: if path decodes to "/page?a=1" and the link also has a=9 and b=3, the result is
     * "/page?a=1&b=3".
     */
    private fun mergeExtraQueryParameters(targetUrl: String, sourceUri: Uri): String {
        val targetUri = Uri.parse(targetUrl)
        // The query is cleared and rebuilt so that the target's own parameters come first,
        // followed by the link's extra parameters.
        val mergedUri = targetUri.buildUpon().clearQuery()
        val existingKeys = targetUri.queryParameterNames.toMutableSet()

        for (key in targetUri.queryParameterNames) {
            targetUri.getQueryParameters(key).forEach { value ->
                mergedUri.appendQueryParameter(key, value)
            }
        }

        sourceUri.queryParameterNames
            .filter { it != APP_LINK_TARGET_PATH_KEY }
            .forEach { key ->
                if (key in existingKeys) return@forEach
                sourceUri.getQueryParameters(key).forEach { value ->
                    mergedUri.appendQueryParameter(key, value)
                }
                existingKeys += key
            }

        return mergedUri.build().toString()
    }

    private fun setCurrentRoute(route: AppLinkRoute?) {
        currentRouteState.value = route
    }

}
