/*
 * Builds the URL of the bundled offline HTML page and recognises any URL under the offline asset
 * folder, so callers can tell that page apart from real content.
 */
package com.renmetor.bczh.web

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal object OfflinePageUrls {

    const val ASSET_URL = "file:///android_asset/offline/index.html"

    fun isOfflinePage(url: String?): Boolean {
        return url?.contains("/android_asset/offline/", ignoreCase = true) == true
    }

    /**
     * Blank or null values are left out, so with both blank the bare asset URL comes back; a title
     * of "No net" alone gives ASSET_URL?title=No+net.
     */
    fun build(title: String? = null, message: String? = null): String {
        val params = buildList {
            if (!title.isNullOrBlank()) add("title=${encode(title)}")
            if (!message.isNullOrBlank()) add("message=${encode(message)}")
        }
        return if (params.isEmpty()) ASSET_URL else "$ASSET_URL?${params.joinToString("&")}"
    }

    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())
}
