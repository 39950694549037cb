package com.renmetor.bczh.web

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.renmetor.bczh.R

/**
 * The `OfflinePageHost` object of the offline page (assets/offline/index.html). Its retry runs
 * [onRetry] when given, else reloads the URL that failed (the `offline_retry_url` tag).
 */
class OfflinePageBridge(
    private val webView: WebView,
    private val onRetry: (() -> Unit)? = null,
) {
    /** Called from the page's thread; the work is posted to the WebView's thread. */
    @JavascriptInterface
    fun retry() {
        webView.post {
            val action = onRetry
            if (action != null) {
                action()
            } else {
                (webView.getTag(R.id.offline_retry_url) as? String)?.let { webView.loadUrl(it) }
            }
        }
    }
}
