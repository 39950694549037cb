/*
 * Carries the resolved container color, WebView transparency flag and per-edge safe-area settings
 * together.
 */
package com.renmetor.bczh.web

data class WebChromeAppearance(
    val containerColorArgb: Int,
    val webViewTransparent: Boolean,
    val ignoreSafeArea: SafeAreaIgnore,
)
