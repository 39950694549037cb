/*
 * Shows the offline page in a WebView hosted inside Compose. The factory enables JavaScript and
 * file access, attaches an OfflinePageBridge built with onRetry under the name OfflinePageHost,
 * stores the URL in the view's tag and then loads it. On recomposition the update step compares
 * that tag with the current URL and reloads only when they differ. Releasing the view destroys the
 * WebView.
 */
package com.renmetor.bczh.web

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun OfflinePageView(
    title: String,
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on title and message, so the URL string stays the same across recompositions and the
    // tag check in update sees a change only when either input changes.
    val offlineUrl = remember(title, message) {
        OfflinePageUrls.build(title = title, message = message)
    }

    AndroidView(
        modifier = modifier,
        factory = {
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                settings.apply {
                    javaScriptEnabled = true
                    allowFileAccess = true
                    domStorageEnabled = false
                }
                webViewClient = WebViewClient()
                // The bridge is created once in the factory, so it keeps the onRetry given at that
                // time; update does not replace it.
                addJavascriptInterface(OfflinePageBridge(this, onRetry), "OfflinePageHost")
                // update reads this tag as the URL currently loaded, so it must be set before the
                // first load.
                tag = offlineUrl
                loadUrl(offlineUrl)
            }
        },
        // A new title or message loads the rebuilt URL.
        update = { view ->
            if (view.tag != offlineUrl) {
                view.tag = offlineUrl
                view.loadUrl(offlineUrl)
            }
        },
        onRelease = { it.destroy() },
    )
}
