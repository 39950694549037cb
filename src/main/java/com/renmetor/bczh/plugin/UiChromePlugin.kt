/*
 * Lets the page set the safe-area colour or the ignored safe-area edges for the current tab. Both
 * branches are call-only. They read their field leniently, pass the resulting string to navigation
 * unvalidated and echo it back. A missing field still sends an empty string to navigation.
 */
package com.renmetor.bczh.plugin

import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult
import org.json.JSONObject

/**
 * 页面外壳样式相关 Bridge。
 *
 * 旧名使用 set*SafeArea*；新名为 ui.set*。
 */
class UiChromePlugin : NativePlugin {

    override val methods: Set<String> = setOf(
        "setSafeAreaColor",
        "setIgnoreSafeArea",
        "ui.setSafeAreaColor",
        "ui.setIgnoreSafeArea",
    )

    override fun handle(ctx: BridgeContext): BridgeResult? {
        return when (ctx.method) {
        "setSafeAreaColor", "ui.setSafeAreaColor" -> {
            if (!ctx.isCall) return BridgeResult.NoReply
            val color = readColorParam(ctx.params)
            ctx.navigation.setRuntimeSafeAreaColor(ctx.tabIndex, color)
            BridgeResult.Respond(ok = true, result = JSONObject().put("color", color))
        }

        "setIgnoreSafeArea", "ui.setIgnoreSafeArea" -> {
            if (!ctx.isCall) return BridgeResult.NoReply
            val edges = readEdgesParam(ctx.params)
            ctx.navigation.setRuntimeIgnoreSafeArea(ctx.tabIndex, edges)
            BridgeResult.Respond(ok = true, result = JSONObject().put("edges", edges))
        }

        else -> null
    }
    }

    /** 容错读取 color 字段：JS 传 String 直接取；其他类型兜底 toString；缺失时为空串。 */
    private fun readColorParam(params: Any?): String {
        val obj = params as? JSONObject ?: return ""
        // Because opt returns null for a missing key, absence gives "". A number such as 255 gives
        // "255", and a JSON null gives "null".
        return when (val raw = obj.opt("color")) {
            is String -> raw
            null -> ""
            else -> raw.toString()
        }
    }

    /** 容错读取 edges 字段：字符串直接取；其他类型兜底 toString；缺失时为空串。 */
    private fun readEdgesParam(params: Any?): String {
        val obj = params as? JSONObject ?: return ""
        // An array such as ["top","bottom"] arrives as its JSON text and is passed on unparsed.
        return when (val raw = obj.opt("edges")) {
            is String -> raw
            null -> ""
            else -> raw.toString()
        }
    }
}
