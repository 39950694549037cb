/*
 * Exposes local notification scheduling and permission checks to the bridge, mapping each legacy
 * name and its notification.* alias to one shared branch. Every branch returns NoReply unless the
 * message is a call. Most branches answer at once with whatever LocalNotificationHelper returns. A
 * permission request is instead handed to shellViewModel as an event and answered later, which is
 * why it returns AsyncPending. An unlisted method yields null.
 */
package com.renmetor.bczh.plugin

import com.renmetor.bczh.bridge.LocalNotificationHelper
import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult
import com.renmetor.bczh.shell.NotificationPermissionEvent
import org.json.JSONObject

/**
 * 本地通知 / 权限相关 Bridge。
 *
 * 所有方法只在调用模式下回复，非调用模式返回 NoReply。
 */
class NotificationPlugin : NativePlugin {

    override val methods: Set<String> = setOf(
        "getNotificationPermission",
        "requestNotificationPermission",
        "scheduleLocalNotification",
        "cancelLocalNotification",
        "cancelAllLocalNotifications",
        "getPendingLocalNotifications",
        // 新 domain.method 别名
        "notification.permission",
        "notification.requestPermission",
        "notification.schedule",
        "notification.cancel",
        "notification.cancelAll",
        "notification.pending",
    )

    override fun handle(ctx: BridgeContext): BridgeResult? {
        return when (ctx.method) {
        "getNotificationPermission", "notification.permission" -> {
            // This return exits handle itself, skipping the when's value.
            if (!ctx.isCall) return BridgeResult.NoReply
            BridgeResult.Respond(ok = true, result = LocalNotificationHelper.getPermissionStatus(ctx.appContext))
        }

        "requestNotificationPermission", "notification.requestPermission" -> {
            if (!ctx.isCall) return BridgeResult.NoReply
            // The !! needs a messageId whenever isCall is true. The event carries the webView and
            // the messageId, since nothing is answered now.
            val event = NotificationPermissionEvent(webView = ctx.webView, messageId = ctx.messageId!!)
            // When submission is refused, the call is answered at once with "busy" instead of
            // being left pending.
            if (ctx.shellViewModel.submitNotificationPermission(event)) {
                BridgeResult.AsyncPending
            } else {
                BridgeResult.Respond(ok = false, error = "busy")
            }
        }

        "scheduleLocalNotification", "notification.schedule" -> {
            if (!ctx.isCall) return BridgeResult.NoReply
            // Missing or non-object params become an empty JSONObject, so the helper still runs
            // and decides validity itself.
            val params = ctx.params as? JSONObject ?: JSONObject()
            // A failure without a message falls back to "schedule_failed".
            LocalNotificationHelper.schedule(ctx.appContext, params).fold(
                onSuccess = { BridgeResult.Respond(ok = true, result = it) },
                onFailure = { BridgeResult.Respond(ok = false, error = it.message ?: "schedule_failed") },
            )
        }

        "cancelLocalNotification", "notification.cancel" -> {
            if (!ctx.isCall) return BridgeResult.NoReply
            // A missing or blank id is rejected before the helper is touched.
            val id = readNotificationId(ctx.params)
                ?: return BridgeResult.Respond(ok = false, error = "invalid_params")
            BridgeResult.Respond(ok = true, result = LocalNotificationHelper.cancel(ctx.appContext, id))
        }

        "cancelAllLocalNotifications", "notification.cancelAll" -> {
            if (!ctx.isCall) return BridgeResult.NoReply
            BridgeResult.Respond(ok = true, result = LocalNotificationHelper.cancelAll(ctx.appContext))
        }

        "getPendingLocalNotifications", "notification.pending" -> {
            if (!ctx.isCall) return BridgeResult.NoReply
            BridgeResult.Respond(ok = true, result = LocalNotificationHelper.listPending(ctx.appContext))
        }

        else -> null
    }
    }

    /**
     * optString converts non-string values, so {"id": 42} yields "42", while {"id": "  "} yields
     * null.
     */
    private fun readNotificationId(params: Any?): String? {
        val obj = params as? JSONObject ?: return null
        return obj.optString("id", "").trim().takeIf { it.isNotEmpty() }
    }
}
