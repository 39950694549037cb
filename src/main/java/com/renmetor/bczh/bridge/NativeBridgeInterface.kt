/*
 * Receives JSON messages posted by web pages through the JavaScript interface and turns each into
 * a RuntimeBridge dispatch on the main thread. WebView calls postMessage on a background thread,
 * so it only queues work on mainHandler. handleMessage reads the id, type, method and params
 * fields, drops messages unless the current page passes shellViewModel.isAppPage, builds a
 * BridgeContext and hands the dispatch result to RuntimeBridge.applyResponse.
 */
package com.renmetor.bczh.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult
import com.renmetor.bczh.runtime.bridge.RuntimeBridge
import com.renmetor.bczh.runtime.navigation.NavigationCoordinator
import com.renmetor.bczh.shell.ShellViewModel

import org.json.JSONObject

/**
 * Registered on WebView as `AndroidNativeBridge` — web calls `AndroidNativeBridge.postMessage(json)`.
 */
class NativeBridgeInterface(
    private val context: Context,
    private val webViewRef: () -> WebView?,
    private val shellViewModel: ShellViewModel,
    private val navigation: NavigationCoordinator,
    private val tabIndex: Int,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {
    @JavascriptInterface
    fun postMessage(json: String) {
        // Malformed JSON, or any throwable that escapes handleMessage, is swallowed here, so the
        // page gets no reply for it.
        mainHandler.post {
            try {
                val msg = JSONObject(json)
                handleMessage(msg)
            } catch (_: Throwable) {
            }
        }
    }

    private fun handleMessage(msg: JSONObject) {
        // An empty or missing id marks a fire-and-forget post, which gets no error reply in the
        // catch below.
        val callbackId = msg.optString("id", "").takeIf { it.isNotEmpty() }
        val type = msg.optString("type", "call")
        val method = msg.optString("method", "")
        val params: Any? = msg.opt("params")
        val wv = webViewRef() ?: return
        // Only the app's own pages reach native code; a message from any other page is dropped.
        if (!shellViewModel.isAppPage(wv.url)) return
        val bridgeContext = BridgeContext(
            appContext = context,
            webView = wv,
            tabIndex = tabIndex,
            shellViewModel = shellViewModel,
            navigation = navigation,
            messageId = callbackId,
            callType = type,
            method = method,
            params = params,
        )
        try {
            val result = RuntimeBridge.dispatch(shellViewModel, navigation, bridgeContext)
            RuntimeBridge.applyResponse(wv, callbackId, result)
        } catch (e: Exception) {
            // Failures are reported only when the page supplied an id to settle; an exception with
            // no message is sent as "error".
            if (callbackId != null) {
                val msgText = e.message ?: "error"
                RuntimeBridge.applyResponse(
                    wv,
                    callbackId,
                    BridgeResult.Respond(ok = false, error = msgText),
                )
            }
        }
    }
}
