/*
 * Handles the app-update bridge call under either method name. It checks that the url is http(s),
 * reads optional versionCode and md5 hints, and passes an UpdateAppEvent to the shell view model.
 * It replies later if the event is accepted, or replies busy at once.
 */
package com.renmetor.bczh.plugin

import android.net.Uri
import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult
import com.renmetor.bczh.shell.UpdateAppEvent
import org.json.JSONObject

/**
 * 封装移动端「应用内更新」：JS → `updateApp` + `{ "url": "https://…/xxx.apk", "versionCode"?: number, "md5"?: string }`。
 */
internal class UpdateBridgePlugin : NativePlugin {

    override val methods: Set<String> = setOf("updateApp", "app.update")

    override fun handle(ctx: BridgeContext): BridgeResult? {
        return when (ctx.method) {
            "updateApp", "app.update" -> handleUpdate(ctx)
            else -> null
        }
    }

    private fun handleUpdate(ctx: BridgeContext): BridgeResult {
        if (!ctx.isCall) return BridgeResult.NoReply
        val url = readApkUrl(ctx.params)
            ?: return BridgeResult.Respond(false, null, "invalid_url")
        val obj = ctx.params as? JSONObject ?: JSONObject()
        // A number or numeric string counts, truncated to Long. Zero, negatives and non-numeric
        // text give null: "12" gives 12, 3.9 gives 3, and 0 gives no hint.
        val versionCodeHint = when (val v = obj.opt("versionCode")) {
            is Number -> v.toLong().takeIf { it > 0 }
            is String -> v.trim().toLongOrNull()?.takeIf { it > 0 }
            else -> null
        }
        // A missing or blank md5 becomes null, not an empty string.
        val md5Hint = obj.optString("md5", "").trim().ifEmpty { null }
        val posted = ctx.shellViewModel.submitUpdateApp(
            UpdateAppEvent(
                webView = ctx.webView,
                messageId = ctx.messageId!!,
                url = url,
                expectedVersionCode = versionCodeHint,
                md5 = md5Hint,
            ),
        )
        // AsyncPending leaves the reply to the event's consumer, and a refused submit is reported
        // as busy.
        return if (posted) BridgeResult.AsyncPending else BridgeResult.Respond(false, null, "busy")
    }

    private fun readApkUrl(params: Any?): String? {
        val o = params as? JSONObject ?: return null
        val u = o.optString("url", "").trim().takeIf { it.isNotEmpty() } ?: return null
        val scheme = runCatching { Uri.parse(u).scheme?.lowercase() }.getOrNull()
        if (scheme != "http" && scheme != "https") return null
        return u
    }
}
