/*
 * Hosts one shell tab's pooled WebView inside Compose and keeps the shell informed of its URL,
 * back-stack state and loading state. The composable gets the tab's WebView from
 * AppRuntime.webViewManager, which builds it only once with bridge interfaces and clients. It then
 * rebinds the current composition's lambdas onto a PooledWebViewCallbacks holder kept in a view
 * tag. The clients call through that holder, so a reused view reports to whichever composition
 * shows it now. URL changes go through the AndroidView update block as either a fragment swap or a
 * full load. A clear-history request is held in a shared AtomicBoolean until the next page
 * finishes.
 */
package com.renmetor.bczh.web

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.renmetor.bczh.R
import com.renmetor.bczh.bridge.NativeBridgeInterface
import com.renmetor.bczh.bridge.NativeBridgeJs
import com.renmetor.bczh.runtime.AppRuntime
import com.renmetor.bczh.shell.ShellViewModel

import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun BridgeEmbeddedWebView(
    loadUrl: String,
    tabIndex: Int,
    shellViewModel: ShellViewModel,
    isActiveTab: Boolean = true,
    webViewTransparent: Boolean = false,
    modifier: Modifier = Modifier,
    clearHistoryAfterLoad: Boolean = false,
    onClearHistoryAfterLoadConsumed: () -> Unit = {},
    onWebViewReady: (WebView) -> Unit = {},
    onUrlChanged: (String) -> Unit = {},
    onCanGoBackChanged: (Boolean) -> Unit = {},
    onPageLoadingChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // The runtime is initialized here, before remember below reads AppRuntime.webViewManager.
    AppRuntime.ensureInitialized(appContext)
    // These states let the effects and the update lambda read the newest arguments without
    // restarting when those arguments change.
    val currentLoadUrl = rememberUpdatedState(loadUrl)
    val currentOnUrlChanged = rememberUpdatedState(onUrlChanged)
    val currentOnCanGoBackChanged = rememberUpdatedState(onCanGoBackChanged)
    val currentClearHistoryAfterLoad = rememberUpdatedState(clearHistoryAfterLoad)
    val currentOnClearHistoryConsumed = rememberUpdatedState(onClearHistoryAfterLoadConsumed)
    val currentWebViewTransparent = rememberUpdatedState(webViewTransparent)
    // The WebView comes from the tab's pool slot and is only created when the slot is empty.
    val webView = remember(context, tabIndex) {
        val slot = AppRuntime.webViewManager.tabSlot(tabIndex)
        AppRuntime.webViewManager.acquire(slot) {
            val callbacks = PooledWebViewCallbacks()
            // The transparent value is read only when the view is created; later changes reach the
            // view through the update block.
            createPooledWebView(
                context = context,
                appContext = appContext,
                shellViewModel = shellViewModel,
                tabIndex = tabIndex,
                transparent = currentWebViewTransparent.value,
                pendingClearHistory = callbacks.pendingClearHistory,
                onUrlChanged = { callbacks.onUrlChanged(it) },
                onCanGoBackChanged = { callbacks.onCanGoBackChanged(it) },
                onPageLoadingChanged = { callbacks.onPageLoadingChanged(it) },
                onClearHistoryConsumed = { callbacks.onClearHistoryConsumed() },
            ).apply { setTag(R.id.pooled_callbacks, callbacks) }
        }
    }
    // The pooled WebView outlives a composition, so each one binds its own callbacks to it.
    val callbacks = webView.getTag(R.id.pooled_callbacks) as PooledWebViewCallbacks
    // This is the same AtomicBoolean that onPageFinished reads, so setting it defers the history
    // clear until the next load completes.
    val pendingClearHistory = callbacks.pendingClearHistory
    // This runs after every successful composition, so new lambdas take effect without recreating
    // the WebView.
    SideEffect {
        callbacks.onUrlChanged = onUrlChanged
        callbacks.onCanGoBackChanged = onCanGoBackChanged
        callbacks.onPageLoadingChanged = onPageLoadingChanged
        callbacks.onClearHistoryConsumed = onClearHistoryAfterLoadConsumed
    }

    // The key is the WebView, so this effect runs again only when remember returns a different
    // instance, for a new context or tabIndex.
    DisposableEffect(webView) {
        onWebViewReady(webView)
        // The back state is reported at once because a reused WebView may already have history
        // before any page event fires.
        notifyCanGoBack(webView, currentOnCanGoBackChanged.value)
        // This registers the URL callback current at this moment; a later onUrlChanged reaches the
        // view through the SideEffect, not through this registration.
        shellViewModel.registerH5RouteListener(tabIndex, currentOnUrlChanged.value)
        onDispose {
            shellViewModel.registerH5RouteListener(tabIndex, null)
            AppRuntime.webViewManager.releaseTab(tabIndex, false)
        }
    }

    // This restarts when the tab becomes active or the requested URL changes; an inactive tab does
    // nothing.
    LaunchedEffect(isActiveTab, currentLoadUrl.value) {
        if (!isActiveTab) return@LaunchedEffect
        // Leave the offline page by reloading the requested URL.
        if (OfflinePageUrls.isOfflinePage(webView.url)) {
            HashRouteHelper.loadFullUrl(webView, currentLoadUrl.value, tabIndex)
            return@LaunchedEffect
        }
        // Otherwise the fragment stored for this tab is reapplied, instead of reloading the page.
        HashRouteHelper.applyHashRouteIfNeeded(webView, HashRouteHelper.expectedFragment(tabIndex))
    }

    AndroidView(
        factory = { webView },
        modifier = modifier,
        update = { view ->
            applyWebViewBackground(view, currentWebViewTransparent.value)
            if ((view.tag as? String) != currentLoadUrl.value) {
                view.tag = currentLoadUrl.value
                if (currentClearHistoryAfterLoad.value) {
                    // The flag is set before navigating, so the clear happens in onPageFinished of
                    // the load that starts here.
                    pendingClearHistory.set(true)
                }
                // When only the fragment differs, it is stored for the tab and applied in place.
                // location.href is then published directly rather than waiting for a page load.
                if (HashRouteHelper.canHashNavigateOnly(view, currentLoadUrl.value)) {
                    HashRouteHelper.rememberFragment(tabIndex, currentLoadUrl.value)
                    HashRouteHelper.applyHashRoute(view, HashRouteHelper.expectedFragment(tabIndex) ?: "")
                    publishLocationHref(view, currentOnUrlChanged.value)
                } else {
                    HashRouteHelper.loadFullUrl(view, currentLoadUrl.value, tabIndex)
                }
            } else if (currentClearHistoryAfterLoad.value) {
                // The flag is set as well, so the next finished load clears history again and
                // calls onClearHistoryConsumed a second time.
                pendingClearHistory.set(true)
                view.clearHistory()
                currentOnClearHistoryConsumed.value()
                // The back state is reported again after clearHistory so the shell sees the
                // emptied stack.
                notifyCanGoBack(view, currentOnCanGoBackChanged.value)
            }
        },
    )
}

/** The callbacks of the composition that shows a pooled WebView, which its clients call. */
private class PooledWebViewCallbacks {
    val pendingClearHistory = AtomicBoolean(false)
    var onUrlChanged: (String) -> Unit = {}
    var onCanGoBackChanged: (Boolean) -> Unit = {}
    var onPageLoadingChanged: (Boolean) -> Unit = {}
    var onClearHistoryConsumed: () -> Unit = {}
}

/**
 * Builds a full-size WebView with JavaScript, DOM storage and file access on, zoom off and text
 * zoom fixed at 100. It registers two JavaScript interfaces and sets clients that forward page
 * events to the given lambdas. tabIndex ties the native bridge and the hash routing to one tab.
 */
private fun createPooledWebView(
    context: Context,
    appContext: Context,
    shellViewModel: ShellViewModel,
    tabIndex: Int,
    transparent: Boolean,
    pendingClearHistory: AtomicBoolean,
    onUrlChanged: (String) -> Unit,
    onCanGoBackChanged: (Boolean) -> Unit,
    onPageLoadingChanged: (Boolean) -> Unit,
    onClearHistoryConsumed: () -> Unit,
): WebView {
    return WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Under this mode, an https page's http subresources are blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            textZoom = 100
        }
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        applyWebViewBackground(this, transparent)
        // webViewRef returns this WebView lazily, and the bridge receives appContext rather than
        // the composable's context.
        addJavascriptInterface(
            NativeBridgeInterface(
                context = appContext,
                webViewRef = { this },
                shellViewModel = shellViewModel,
                navigation = shellViewModel,
                tabIndex = tabIndex,
            ),
            NativeBridgeJs.INTERFACE_NAME,
        )
        addJavascriptInterface(
            OfflinePageBridge(this),
            "OfflinePageHost",
        )
        // Where supported, the bridge script runs for all origins before page scripts. Otherwise
        // onPageStarted evaluates it on each load.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                this,
                NativeBridgeJs.fullDocumentStartScript(),
                setOf("*"),
            )
        }
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val webView = view ?: return
                onPageLoadingChanged(true)
                // The offline page is never recorded as the retry target, so a retry goes back to
                // the real URL.
                if (!OfflinePageUrls.isOfflinePage(url)) {
                    // The order of preference is the pending_full_url tag, then the last requested
                    // loadUrl in the plain tag, then the URL the WebView reports.
                    val fullUrl = (webView.getTag(R.id.pending_full_url) as? String)
                        ?: (webView.tag as? String)
                        ?: url
                    webView.setTag(R.id.offline_retry_url, fullUrl)
                }
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    webView.evaluateJavascript(NativeBridgeJs.fullDocumentStartScript(), null)
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                val webView = view ?: return
                // Only main-frame failures replace the page. Subresource errors, errors on the
                // offline page itself and ignored codes leave the page as it is, so the offline
                // page cannot replace itself.
                if (request?.isForMainFrame != true) return
                if (OfflinePageUrls.isOfflinePage(request.url?.toString())) return
                if (shouldIgnoreMainFrameError(error)) return
                val failedUrl = request.url?.toString()
                    ?: webView.getTag(R.id.offline_retry_url) as? String
                    ?: return
                webView.setTag(R.id.offline_retry_url, failedUrl)
                // Loading is signaled as true again because the offline page load starts next.
                onPageLoadingChanged(true)
                webView.loadUrl(
                    OfflinePageUrls.build(
                        title = webView.context.getString(R.string.offline_page_title),
                        message = webView.context.getString(R.string.offline_page_message),
                    ),
                )
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                // Every certificate error cancels the request, with no prompt and no offline page
                // from this path.
                handler?.cancel()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                val webView = view ?: return
                onPageLoadingChanged(false)
                if (!OfflinePageUrls.isOfflinePage(url)) {
                    // This restores the tab's stored fragment once a real page finishes; it is
                    // skipped on the offline page.
                    HashRouteHelper.applyHashRouteIfNeeded(webView, HashRouteHelper.expectedFragment(tabIndex))
                }
                publishLocationHref(webView, onUrlChanged)
                // getAndSet(false) consumes the flag, so only the first finished load after a
                // request clears history.
                if (pendingClearHistory.getAndSet(false)) {
                    webView.clearHistory()
                    onClearHistoryConsumed()
                }
                // This is reported after any clearHistory so it reflects the cleared stack.
                notifyCanGoBack(webView, onCanGoBackChanged)
                // This sets window.__nativeBridgeReady and dispatches NativeBridgeReady so that
                // page scripts can wait for the bridge; the try/catch keeps any script error
                // inside the page.
                webView.evaluateJavascript(
                    """
                    (function(){
                      try {
                        window.__nativeBridgeReady = true;
                        window.dispatchEvent(new Event('NativeBridgeReady'));
                      } catch (e) {}
                    })();
                    """.trimIndent(),
                    null,
                )
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                view?.let { publishLocationHref(it, onUrlChanged) }
                view?.let { notifyCanGoBack(it, onCanGoBackChanged) }
            }

            // Returning false lets the WebView load every link itself, including links to other
            // hosts.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean = false
        }
        webChromeClient = object : WebChromeClient() {
            // This holds the last href sent by this client, so repeated progress ticks at 100 for
            // one URL report it once. onPageFinished and doUpdateVisitedHistory do not check it,
            // so they can still send the same URL again.
            private var lastNotifiedUrl: String? = null

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                val webView = view ?: return
                if (newProgress >= 100) {
                    publishLocationHref(webView) { current ->
                        if (current != lastNotifiedUrl) {
                            lastNotifiedUrl = current
                            onUrlChanged(current)
                        }
                    }
                }
                // This runs on every progress tick, not only when progress reaches 100.
                notifyCanGoBack(webView, onCanGoBackChanged)
            }
        }
    }
}

private fun notifyCanGoBack(
    webView: WebView,
    onCanGoBackChanged: (Boolean) -> Unit,
) {
    onCanGoBackChanged(webView.canGoBack())
}

private fun publishLocationHref(
    webView: WebView,
    onLocationHrefChanged: (String) -> Unit,
) {
    webView.evaluateJavascript("location.href") { result ->
        val normalized = result
            ?.trim()
            ?.trim('"')
            ?.takeIf { it.isNotBlank() && it != "null" }
        if (normalized != null) {
            onLocationHrefChanged(normalized)
        } else {
            webView.url?.let(onLocationHrefChanged)
        }
    }
}

/**
 * Returns true for errors that must not bring up the offline page. These are any error whose
 * description contains ERR_ABORTED in any case, an unsupported scheme, and the four other listed
 * codes. A null error gives an empty description and a null code, so it is not ignored.
 */
private fun shouldIgnoreMainFrameError(error: WebResourceError?): Boolean {
    val description = error?.description?.toString().orEmpty()
    if (description.contains("ERR_ABORTED", ignoreCase = true)) {
        return true
    }
    return when (error?.errorCode) {
        WebViewClient.ERROR_UNSUPPORTED_SCHEME,
        -9,
        -5,
        -4,
        -3,
        -> true
        else -> false
    }
}

/**
 * This is called at creation and on every update, so a change to webViewTransparent takes effect
 * on the next recomposition; when transparency is off, the background is white.
 */
private fun applyWebViewBackground(webView: WebView, transparent: Boolean) {
    if (transparent) {
        webView.setBackgroundColor(Color.TRANSPARENT)
        return
    }
    webView.setBackgroundColor(Color.WHITE)
}
