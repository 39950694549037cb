@file:JvmName("ShellNavigationKt")

package com.renmetor.bczh.runtime.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext

/**
 * Defaults to null, so consumers must handle having no provider.
 */
val LocalShellNavigation = compositionLocalOf<ShellNavigation?> { null }

@Composable
fun rememberShellNavigation(
    coordinator: NavigationCoordinator,
    tabIndex: Int,
): ShellNavigation {
    // Uses the Context of the current composition.
    val context = LocalContext.current
    return ShellNavigation(context, coordinator, tabIndex)
}
