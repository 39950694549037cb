/*
 * Launches third-party payment apps and checks whether they can be opened. It answers only in call
 * mode and returns NoReply otherwise. Four names share the launch branch, and two share the
 * availability check.
 */
package com.renmetor.bczh.plugin

import com.renmetor.bczh.bridge.NativePaymentBridge
import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult
import org.json.JSONObject

/**
 * 支付（跳转第三方支付 App）相关 Bridge。
 *
 * 只在 call 模式下处理，非调用模式直接返回 NoReply。
 */
class PaymentBridgePlugin : NativePlugin {

    override val methods: Set<String> = setOf(
        "openPayment",
        "startNativePayment",
        "nativePayment",
        "canOpenPaymentApp",
        // 新 domain.method 别名
        "pay.create",
        "pay.canOpen",
    )

    override fun handle(ctx: BridgeContext): BridgeResult? {
        return when (ctx.method) {
        "nativePayment", "openPayment", "pay.create", "startNativePayment" -> {
            if (!ctx.isCall) return BridgeResult.NoReply
            val params = ctx.params as? JSONObject
            // Non-object params reach openPayment as null. A Success is serialised with toJson,
            // and an Error's code becomes the error string.
            when (val result = NativePaymentBridge.openPayment(ctx.appContext, params)) {
                is NativePaymentBridge.OpenPaymentResult.Success ->
                    BridgeResult.Respond(ok = true, result = result.toJson())
                is NativePaymentBridge.OpenPaymentResult.Error ->
                    BridgeResult.Respond(ok = false, error = result.code)
            }
        }

        "canOpenPaymentApp", "pay.canOpen" -> {
            if (!ctx.isCall) return BridgeResult.NoReply
            val params = ctx.params as? JSONObject
            // A null channel is answered with invalid_params before canOpenPaymentApp is called.
            val channel = NativePaymentBridge.parseChannel(params)
                ?: return BridgeResult.Respond(ok = false, error = "invalid_params")
            BridgeResult.Respond(ok = true, result = NativePaymentBridge.canOpenPaymentApp(ctx.appContext, channel))
        }

        else -> null
    }
    }
}
