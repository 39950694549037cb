/*
 * Answers the web bridge's cache size and cache clear requests, each under two names, by passing a
 * scope string to the app's resource manager and replying with its result.
 */
package com.renmetor.bczh.plugin

import com.renmetor.bczh.runtime.AppRuntime
import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult
import org.json.JSONObject

internal class CachePlugin : NativePlugin {
    override val methods: Set<String> = setOf(
        "getCacheSize", "clearCache", "cache.size", "cache.clear",
    )

    override fun handle(ctx: BridgeContext): BridgeResult? {
        if (!ctx.isCall) return BridgeResult.NoReply
        val scope = readScope(ctx.params, "cache")
        val rm = AppRuntime.resourceManager(ctx.appContext)
        return when (ctx.method) {
            "getCacheSize", "cache.size" -> BridgeResult.Respond(true, rm.getCacheSize(scope))
            "clearCache", "cache.clear" -> BridgeResult.Respond(true, rm.clearCache(scope, ctx.webView))
            else -> null
        }
    }

    /**
     * Uses the params object's scope when it is a non-blank string; a missing or blank scope, or
     * params that are not an object, gives the fallback.
     */
    private fun readScope(params: Any?, fallback: String): String =
        ((params as? JSONObject)?.optString("scope", fallback)?.takeIf { it.isNotBlank() }) ?: fallback
}
