/*
 * Reports and clears WebView and app cache storage, returning JSON results. getCacheSize adds up
 * file sizes under cacheDir, externalCacheDir and app_webview, and counts files under app_webview.
 * clearCache always clears WebView's cache. For scope "all" it also wipes cookies, web storage,
 * both cache directories and app_webview's contents; any other scope deletes only the WebView and
 * http_cache folders inside cacheDir.
 */
package com.renmetor.bczh.runtime.resource

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import java.io.File
import org.json.JSONObject

class ResourceManager(
    private val context: Context,
) {
    /**
     * The byte total ignores scope; only the record count depends on it.
     */
    fun getCacheSize(scope: String): JSONObject {
        val bytes = approximateBytes()
        val records = approximateRecordCount(scope)
        return JSONObject().apply {
            put("bytes", bytes)
            put("recordCount", records)
            put("approximate", true)
            put("scope", scope)
        }
    }

    fun clearCache(scope: String, webView: WebView): JSONObject {
        webView.clearCache(true)
        if (scope == "all") {
            // removeAllCookies gets no callback; flush persists the cookie store.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
            deleteDirContents(context.cacheDir)
            context.externalCacheDir?.let { deleteDirContents(it) }
            val appDataDir = context.applicationInfo.dataDir
            val webViewDir = File(appDataDir, "app_webview").takeIf { it.exists() }
            webViewDir?.let { deleteDirContents(it) }
        } else {
            deleteDirContents(File(context.cacheDir, "WebView"))
            deleteDirContents(context.cacheDir.resolve("http_cache"))
        }
        return JSONObject().apply {
            put("cleared", true)
            put("scope", scope)
        }
    }

    private fun approximateBytes(): Long {
        var total = 0L
        total += folderSize(context.cacheDir)
        total += folderSize(context.externalCacheDir)
        val webViewDir = File(context.applicationInfo.dataDir, "app_webview")
        total += folderSize(webViewDir)
        return total
    }

    private fun approximateRecordCount(scope: String): Int {
        val webViewDir = File(context.applicationInfo.dataDir, "app_webview")
        if (!webViewDir.exists()) return 0
        return if (scope == "all") {
            webViewDir.walkTopDown().count { it.isFile }
        } else {
            // Outside "all", only files whose name contains "cache" or that end in .journal are
            // counted; the result is capped at 500000.
            webViewDir.walkTopDown().count { it.isFile && (it.name.contains("cache") || it.extension == "journal") }
        }.coerceAtMost(500_000)
    }

    private fun folderSize(dir: File?): Long {
        if (dir == null || !dir.exists()) return 0L
        return dir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
    }

    /**
     * Keeps dir itself and deletes its children depth-first, swallowing failures.
     */
    private fun deleteDirContents(dir: File?) {
        if (dir == null || !dir.exists()) return
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                deleteDirContents(file)
            }
            runCatching { file.delete() }
        }
    }
}
