package com.renmetor.bczh.web

import android.webkit.WebView
import com.renmetor.bczh.R
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Moves a page to another `#` route without reloading it when only the fragment differs, and
 * remembers per tab which fragment the page should show.
 */
object HashRouteHelper {
    private val expected = ConcurrentHashMap<Int, String>()

    /** The part after '#', or null when there is none or it is blank. */
    fun fragmentFromUrl(url: String?): String? =
        url?.substringAfter('#', "")?.takeIf { it.isNotBlank() }

    fun rememberFragment(tabIndex: Int, url: String) {
        val fragment = fragmentFromUrl(url)
        if (fragment == null) expected.remove(tabIndex) else expected[tabIndex] = fragment
    }

    fun expectedFragment(tabIndex: Int): String? = expected[tabIndex]

    /**
     * True when the page already shown is the target apart from its fragment, so setting
     * location.hash is enough.
     */
    fun canHashNavigateOnly(webView: WebView, url: String): Boolean {
        val current = webView.url ?: return false
        if (OfflinePageUrls.isOfflinePage(current) || fragmentFromUrl(url) == null) return false
        return current.substringBefore('#') == url.substringBefore('#')
    }

    /** Sets location.hash in the page unless it already shows the fragment. */
    fun applyHashRoute(webView: WebView, fragment: String) {
        val literal = JSONObject.quote("#$fragment")
        webView.evaluateJavascript("if (location.hash !== $literal) { location.hash = $literal; }", null)
    }

    /** Sets location.hash even when it is the same, and tells the page's router about it. */
    fun applyHashRouteForce(webView: WebView, fragment: String) {
        val literal = JSONObject.quote("#$fragment")
        webView.evaluateJavascript(
            "location.hash = $literal; window.dispatchEvent(new HashChangeEvent('hashchange'));",
            null,
        )
    }

    /** Applies [fragment] when the WebView's URL shows another one; null does nothing. */
    fun applyHashRouteIfNeeded(webView: WebView, fragment: String?) {
        if (fragment == null || fragmentFromUrl(webView.url) == fragment) return
        applyHashRoute(webView, fragment)
    }

    /**
     * Loads the whole URL. The `pending_full_url` tag lets onPageStarted keep it as the URL to
     * retry from the offline page.
     */
    fun loadFullUrl(webView: WebView, url: String, tabIndex: Int) {
        rememberFragment(tabIndex, url)
        webView.setTag(R.id.pending_full_url, url)
        webView.loadUrl(url)
    }
}
