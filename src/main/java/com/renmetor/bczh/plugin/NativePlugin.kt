package com.renmetor.bczh.plugin

import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult

/**
 * Each implementation must list every name it accepts, aliases included, in methods.
 */
interface NativePlugin {
    /** 本插件处理的 action 集合(含 canonical 命名与别名) */
    val methods: Set<String>

    /**
     * 处理 action。返回 null 表示"无法应答 / 让外层走未知 action 兜底";
     * 非 isCall 直接返回 BridgeResult.NoReply。
     */
    fun handle(ctx: BridgeContext): BridgeResult?
}
