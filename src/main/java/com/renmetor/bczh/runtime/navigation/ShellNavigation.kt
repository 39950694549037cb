/*
 * Binds a context, a navigation coordinator and one tab index, so composables can open targets, go
 * back or post web events without passing the tab each time.
 */
package com.renmetor.bczh.runtime.navigation

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.renmetor.bczh.runtime.router.AppRouter
import org.json.JSONObject

class ShellNavigation(
    private val context: Context,
    private val coordinator: NavigationCoordinator,
    private val tabIndex: Int,
) {
    fun open(target: String, webView: WebView? = null) {
        // Turning the target string into a route is left to AppRouter, which gets this tab and
        // coordinator.
        AppRouter.open(context, target, tabIndex, coordinator, webView)
    }

    fun back(webView: WebView? = null) {
        coordinator.requestBack(tabIndex, webView)
    }

    fun postEvent(event: String, data: JSONObject? = null) {
        coordinator.postWebEvent(tabIndex, event, data)
    }
}

/**
 * The default is null, so readers must handle the case where no provider was set.
 */
val LocalShellNavigation = compositionLocalOf<ShellNavigation?> { null }

@Composable
fun rememberShellNavigation(
    coordinator: NavigationCoordinator,
    tabIndex: Int,
): ShellNavigation {
    // Each call builds a new instance, because nothing here caches it across recompositions.
    val context = LocalContext.current
    return ShellNavigation(context, coordinator, tabIndex)
}
