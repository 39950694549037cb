package com.renmetor.bczh.plugin

import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult

/**
 * Plugin 注册表 + 分发器。
 *
 * - 构造时扫描所有 NativePlugin，把 method 名映射到对应 plugin；
 *   重名时后注册的 plugin 覆盖先注册的。
 * - 收到 JS-call 后查表定位 plugin；找不到或 plugin 不处理 → Unknown。
 */
class PluginManager(plugins: List<NativePlugin>) {
    /**
     * On a duplicate method name, the plugin later in the list overwrites the earlier one, so list
     * order decides.
     */
    private val methodIndex: Map<String, NativePlugin> = buildMap {
        plugins.forEach { p -> p.methods.forEach { m -> put(m, p) } }
    }

    fun dispatch(ctx: BridgeContext): BridgeResult {
        // Unknown covers both cases: a name no plugin lists, and a plugin that declines by
        // returning null.
        val plugin = methodIndex[ctx.method] ?: return BridgeResult.Unknown(ctx.method)
        return plugin.handle(ctx) ?: BridgeResult.Unknown(ctx.method)
    }
}
