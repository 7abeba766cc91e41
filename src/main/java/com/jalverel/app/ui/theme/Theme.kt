/*
 * Wraps content in MaterialTheme with one fixed light scheme. Only primary, background and their
 * on-colors are set, and lightColorScheme supplies the defaults for every other role.
 */
package com.jalverel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val AppColorScheme = lightColorScheme(
    primary = Color(0xFF3F51B5),
    onPrimary = Color.White,
    background = Color.White,
    onBackground = Color(0xFF1F2937),
)

/** 应用的 Material 主题。 */
@Composable
fun AndoridappTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AppColorScheme, content = content)
}
