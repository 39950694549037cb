/*
 * Sends a bridge call to the plugin manager and writes the outcome back to the page through
 * window.NativeBridge._handleNativeResponse, passing the call id, ok flag, result and error.
 */
package com.renmetor.bczh.runtime.bridge

import android.webkit.WebView
import com.renmetor.bczh.runtime.AppRuntime
import com.renmetor.bczh.runtime.navigation.NavigationCoordinator
import com.renmetor.bczh.shell.ShellViewModel
import org.json.JSONObject

object RuntimeBridge {
    fun dispatch(
        shellViewModel: ShellViewModel,
        navigation: NavigationCoordinator,
        ctx: BridgeContext,
    ): BridgeResult {
        // Initializes the runtime on first use, so AppRuntime.plugins is assigned before dispatch
        // reads it.
        AppRuntime.ensureInitialized(ctx.appContext)
        return AppRuntime.plugins.dispatch(ctx)
    }

    fun applyResponse(webView: WebView, id: String?, result: BridgeResult) {
        when (result) {
            is BridgeResult.Respond -> {
                val callbackId = id ?: return
                // A missing result goes out as the JavaScript literal null, while the error is
                // always a quoted string, empty when absent.
                val data = result.result?.toString() ?: "null"
                val error = JSONObject.quote(result.error ?: "")
                val ok = if (result.ok) "true" else "false"
                webView.evaluateJavascript(
                    "window.NativeBridge._handleNativeResponse(${JSONObject.quote(callbackId)}, $ok, $data, $error)",
                    null,
                )
            }
            is BridgeResult.Unknown -> {
                // An unknown method becomes a failed Respond, so method "foo" yields error
                // "unknown method: foo". Without an id nothing is sent.
                if (id != null) {
                    applyResponse(
                        webView,
                        id,
                        BridgeResult.Respond(ok = false, result = null, error = "unknown method: ${result.method}"),
                    )
                }
            }
            BridgeResult.AsyncPending,
            BridgeResult.NoReply,
            -> Unit
        }
    }
}
