/*
 * Records privacy consent through PrivacyConsent.grant, reached by either of two names. In
 * non-call mode grant is skipped, so a fire-and-forget message records nothing.
 */
package com.renmetor.bczh.plugin

import com.renmetor.bczh.privacy.PrivacyConsent
import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult
import org.json.JSONObject

/**
 * 隐私同意相关 Bridge。
 *
 * 旧方法 `grantPrivacyConsent` 与新方法 `privacy.grant` 共用同一段实现 —— 记录同意后回执。
 */
class PrivacyBridgePlugin : NativePlugin {

    override val methods: Set<String> = setOf("grantPrivacyConsent", "privacy.grant")

    override fun handle(ctx: BridgeContext): BridgeResult? = when (ctx.method) {
        "grantPrivacyConsent", "privacy.grant" -> {
            if (!ctx.isCall) {
                BridgeResult.NoReply
            } else {
                PrivacyConsent.grant(ctx.appContext)
                // The reply is fixed at granted:true, because grant's return value is not read.
                BridgeResult.Respond(ok = true, result = JSONObject().put("granted", true))
            }
        }
        else -> null
    }
}
