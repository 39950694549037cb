package com.renmetor.bczh.runtime.router

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.renmetor.bczh.bootstrap.NativeTabScreen
import com.renmetor.bczh.runtime.navigation.NavigationCoordinator
import com.renmetor.bczh.web.ExternalBrowser
import org.json.JSONObject

object AppRouter {
    fun open(
        context: Context,
        target: String,
        tabIndex: Int,
        navigation: NavigationCoordinator,
        webView: WebView? = null,
    ): RouteResult {
        // Leading and trailing whitespace is trimmed before matching, so "  back " is treated the
        // same as "back".
        val value = target.trim()
        if (value.isEmpty()) return RouteResult.Ignored
        if (value.startsWith("app://", ignoreCase = true)) {
            return openAppScheme(value, tabIndex, navigation, webView)
        }
        if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
            navigation.push(tabIndex, value)
            return RouteResult.Handled
        }
        // Without a WebView there is nothing to go back in, but the target still counts as
        // Handled.
        if (value.equals("back", ignoreCase = true)) {
            webView?.let { navigation.requestBack(tabIndex, it) }
            return RouteResult.Handled
        }
        if (value.startsWith("external://", ignoreCase = true)) {
            navigation.openExternal(value.substring("external://".length))
            return RouteResult.Handled
        }
        return RouteResult.Unsupported(value)
    }

    private fun openAppScheme(
        uri: String,
        tabIndex: Int,
        navigation: NavigationCoordinator,
        webView: WebView?,
    ): RouteResult {
        val parsed = Uri.parse(uri)
        // The host picks the action, and a missing host becomes "" and falls through to
        // Unsupported.
        val host = parsed.host?.lowercase().orEmpty()
        return when (host) {
            "back" -> {
                webView?.let { navigation.requestBack(tabIndex, it) }
                RouteResult.Handled
            }

            "h5", "page", "web" -> {
                val url = parsed.getQueryParameter("url") ?: parsed.getQueryParameter("u")
                    ?: buildString {
                        if (parsed.path != null) {
                            append(parsed.encodedPath?.removePrefix("/"))
                        }
                        parsed.query?.let { if (isNotEmpty()) append("?$it") }
                    }.ifBlank { null }
                if (!url.isNullOrBlank()) {
                    val normalized = if (url.startsWith("http", ignoreCase = true)) url else "https://$url"
                    navigation.push(tabIndex, normalized)
                    RouteResult.Handled
                } else {
                    RouteResult.Unsupported(uri)
                }
            }

            "native" -> {
                val screen = parsed.getQueryParameter("screen") ?: parsed.lastPathSegment
                val native = NativeTabScreen.fromJson(screen)
                    ?: return RouteResult.Unsupported(uri)
                navigation.pushNative(tabIndex, native, queryParamsToJson(parsed))
                RouteResult.Handled
            }

            "tab" -> {
                // An index that cannot be parsed selects no tab, yet the result is still Handled.
                val index = parsed.getQueryParameter("index")?.toIntOrNull()
                    ?: parsed.lastPathSegment?.toIntOrNull()
                index?.let(navigation::selectTab)
                RouteResult.Handled
            }

            "external", "browser" -> {
                navigation.openExternal(
                    parsed.getQueryParameter("url") ?: parsed.getQueryParameter("u"),
                )
                RouteResult.Handled
            }

            else -> RouteResult.Unsupported(uri)
        }
    }

    /**
     * Copies every query parameter except "screen" into a JSON object of strings, keeping the
     * first value of repeated names. It returns null when no parameters remain.
     */
    private fun queryParamsToJson(uri: Uri): JSONObject? {
        val names = uri.queryParameterNames
        if (names.isEmpty()) return null
        val json = JSONObject()
        names.forEach { name ->
            if (!name.equals("screen", ignoreCase = true)) {
                uri.getQueryParameter(name)?.let { json.put(name, it) }
            }
        }
        return json.takeIf { it.length() > 0 }
    }

    fun openExternal(context: Context, url: String?): Boolean = ExternalBrowser.open(context, url)
}
