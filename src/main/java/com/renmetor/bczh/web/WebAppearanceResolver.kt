/*
 * Merges the appearance settings parsed from a page URL with values reported at runtime into one
 * WebChromeAppearance. A non-null runtime value takes precedence over the URL. A runtime color
 * string always decides the color, even when it parses to Default. A runtime edge string wins only
 * when it parses. With no runtime color, a URL background color is used, and otherwise opaque
 * default white.
 */
package com.renmetor.bczh.web

object WebAppearanceResolver {

    fun resolve(
        url: String,
        runtimeSafeAreaColorRaw: String?,
        runtimeIgnoreSafeAreaEdgesRaw: String?,
    ): WebChromeAppearance {
        val urlConfig = WebUIConfig.fromUrl(url)
        val color = resolveColor(urlConfig, runtimeSafeAreaColorRaw)
        val ignore = resolveIgnoreSafeArea(
            urlIgnore = urlConfig.ignoreSafeArea,
            runtimeEdgesRaw = runtimeIgnoreSafeAreaEdgesRaw,
        )
        return WebChromeAppearance(
            containerColorArgb = color.argb,
            webViewTransparent = color.transparent,
            ignoreSafeArea = ignore,
        )
    }

    /**
     * A custom color from either source sets transparent; the default color never does.
     */
    private data class ResolvedColor(val argb: Int, val transparent: Boolean)

    private fun resolveColor(urlConfig: WebUIConfig, runtimeRaw: String?): ResolvedColor {
        if (runtimeRaw != null) {
            // A non-null runtime string ends the search, so "none" or an unparsable value yields
            // default white instead of falling back to the URL color.
            return when (val parsed = SafeAreaColorParser.parse(runtimeRaw)) {
                is SafeAreaColorParser.Result.Default -> ResolvedColor(
                    argb = SafeAreaColorParser.defaultContainerArgb(),
                    transparent = false,
                )
                is SafeAreaColorParser.Result.Custom -> ResolvedColor(
                    argb = parsed.argb,
                    transparent = true,
                )
            }
        }

        val urlArgb = urlConfig.bgColorArgb
        if (urlArgb != null) {
            return ResolvedColor(argb = urlArgb, transparent = true)
        }

        return ResolvedColor(
            argb = SafeAreaColorParser.defaultContainerArgb(),
            transparent = false,
        )
    }

    private fun resolveIgnoreSafeArea(urlIgnore: SafeAreaIgnore, runtimeEdgesRaw: String?): SafeAreaIgnore {
        if (runtimeEdgesRaw != null) {
            // A null parse result falls through to the URL setting instead of clearing it.
            WebUIConfig.parseIgnoreSafeAreaEdges(runtimeEdgesRaw)?.let { return it }
        }
        return urlIgnore
    }
}
