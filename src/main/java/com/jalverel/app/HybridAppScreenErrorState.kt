/*
 * Wraps showErrorState with the message, overlay, network-wait and app-state holders it needs, so
 * callers pass only the message text.
 */
package com.jalverel.app

import androidx.compose.runtime.MutableState
import com.jalverel.app.model.AppState

internal class HybridAppScreenErrorState(
    private val errorMessage: MutableState<String>,
    private val isStartupOverlayVisible: MutableState<Boolean>,
    private val isWaitingForStartupNetwork: MutableState<Boolean>,
    private val appState: MutableState<AppState>
) {
    /**
     * The message goes to showErrorState unchanged, including an empty string.
     */
    suspend operator fun invoke(message: String) {
        showErrorState(
            errorMessage = errorMessage,
            isStartupOverlayVisible = isStartupOverlayVisible,
            isWaitingForStartupNetwork = isWaitingForStartupNetwork,
            appState = appState,
            message = message
        )
    }
}
