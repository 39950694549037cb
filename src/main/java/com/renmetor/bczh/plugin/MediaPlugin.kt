/*
 * Turns pickImage and saveImage bridge calls into events for the shell view model and returns
 * AsyncPending, so the reply is sent later under the call's messageId. Both handlers check the
 * parameters first and reply busy when the view model refuses the event. Any other method gives
 * null.
 */
package com.renmetor.bczh.plugin

import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult
import com.renmetor.bczh.shell.PickImageEvent
import com.renmetor.bczh.shell.SaveImageEvent
import org.json.JSONObject
import java.util.Locale

internal class MediaPlugin : NativePlugin {
    override val methods: Set<String> = setOf(
        "pickImage", "saveImage", "media.pickImage", "media.saveImage",
    )

    override fun handle(ctx: BridgeContext): BridgeResult? = when (ctx.method) {
        "pickImage", "media.pickImage" -> handlePickImage(ctx)
        "saveImage", "media.saveImage" -> handleSaveImage(ctx)
        else -> null
    }

    // 参数归一化后交给 ShellViewModel 处理,忙碌时拒绝。
    private fun handlePickImage(ctx: BridgeContext): BridgeResult {
        if (!ctx.isCall) return BridgeResult.NoReply
        val json = ctx.params as? JSONObject ?: JSONObject()
        // Source defaults to library and is trimmed and lower-cased, so " Camera " becomes camera;
        // a blank value also falls back to library.
        val sourceRaw = json.optString("source", "library").trim().lowercase(Locale.ROOT)
        val source = if (sourceRaw.isBlank()) "library" else sourceRaw
        // Quality may be a number or a numeric string, and anything else becomes 0.85. The result
        // is clamped, so 2 becomes 1.0 and 0 becomes 0.05.
        val quality = when (val q = json.opt("quality")) {
            is Number -> q.toFloat()
            is String -> q.toFloatOrNull() ?: 0.85f
            else -> 0.85f
        }.coerceIn(0.05f, 1.0f)
        // maxEdge stays null unless it is given as a positive int; 0 or a negative value also
        // gives null.
        val maxEdge = if (json.has("maxEdge")) {
            json.optInt("maxEdge", 0).takeIf { it > 0 }
        } else null
        val event = PickImageEvent(
            webView = ctx.webView,
            messageId = ctx.messageId!!,
            source = source,
            quality = quality,
            maxEdge = maxEdge,
        )
        if (!ctx.shellViewModel.submitPickImage(event)) {
            return BridgeResult.Respond(false, null, "busy")
        }
        return BridgeResult.AsyncPending
    }

    private fun handleSaveImage(ctx: BridgeContext): BridgeResult {
        if (!ctx.isCall) return BridgeResult.NoReply
        val json = ctx.params as? JSONObject ?: JSONObject()
        // At least one of url, dataUrl or base64 must be non-blank after trimming; otherwise the
        // reply is invalid_params and nothing is submitted.
        if (!hasSaveImageSource(json)) {
            return BridgeResult.Respond(false, null, "invalid_params")
        }
        val event = SaveImageEvent(
            webView = ctx.webView,
            messageId = ctx.messageId!!,
            params = json,
        )
        if (!ctx.shellViewModel.submitSaveImage(event)) {
            return BridgeResult.Respond(false, null, "busy")
        }
        return BridgeResult.AsyncPending
    }

    private fun hasSaveImageSource(params: JSONObject): Boolean {
        val candidates = listOf(
            params.optString("url", ""),
            params.optString("dataUrl", ""),
            params.optString("base64", ""),
        )
        return candidates.any { it.trim().isNotEmpty() }
    }
}
