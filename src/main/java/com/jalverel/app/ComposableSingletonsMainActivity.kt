/*
 * Keeps each composable content lambda as one object-level value, built once when the object is
 * first used, so callers can pass the same instance each time. Four are button-style labels with a
 * RowScope receiver, one shows the default splash, and one centres the brand mark in a box.
 */
package com.jalverel.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the screens in MainActivity.kt
internal object ComposableSingletonsMainActivity {
    /**
     * Has no receiver, so it fits a plain composable content parameter.
     */
    val defaultStaticSplash: (@Composable () -> Unit) = {
        DefaultStaticSplash()
    }

    val exitAppLabel: (@Composable RowScope.() -> Unit) = {
        Text("退出应用")
    }

    val agreeAndContinueLabel: (@Composable RowScope.() -> Unit) = {
        Text("同意并继续")
    }

    /**
     * The Box fills all of the parent's space, so Alignment.Center places the mark in the middle
     * of the whole area.
     */
    val centeredBrandLogo: (@Composable BoxScope.() -> Unit) = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BrandLogoMark(136.dp, 108.dp)
        }
    }

    val openSettingsLabel: (@Composable RowScope.() -> Unit) = {
        Text("去设置")
    }

    val reloadLabel: (@Composable RowScope.() -> Unit) = {
        Text("重新加载")
    }
}
