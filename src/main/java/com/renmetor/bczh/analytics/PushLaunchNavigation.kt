/*
 * Holds one pending JSON payload from a push click or local notification until consume() takes and
 * clears it. A push click stores its message extras without a signal. The MainActivity intent that
 * follows is then parsed from a JSON string extra or from its bundle extras, merged over the
 * pending payload and announced once on pendingUpdates. Keys starting with android. or google.,
 * the push SDK's own fields and the push marker are left out.
 */
package com.renmetor.bczh.analytics

import android.content.Intent
import android.os.Bundle
import com.renmetor.bczh.bridge.LocalNotificationHelper
import com.umeng.message.entity.UMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/**
 * 记录推送点击或本地通知携带的参数，供之后通过 consume() 取出。
 */
object PushLaunchNavigation {

    const val EXTRA_FROM_PUSH = "shell_from_push"

    private val umengInternalKeys = setOf("MSG", "msg", "body", "title", "text", "EXTRA")

    /**
     * Volatile so that a payload written on the push handler's thread is visible to a reader on
     * another thread.
     */
    @Volatile
    private var pending: JSONObject? = null

    /**
     * Signals carry no data. The one-slot buffer lets the non-suspending tryEmit queue a signal
     * for a slow collector. With no subscriber the signal is dropped, since nothing is replayed.
     */
    private val _pendingUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val pendingUpdates: SharedFlow<Unit> = _pendingUpdates.asSharedFlow()

    fun captureFromMessage(msg: UMessage) {
        // When the message has no usable extras, only the marker payload {"_openedFromPush": true}
        // is stored.
        val payload = payloadFromExtras(msg.extra) ?: JSONObject().put("_openedFromPush", true)
        // Stored without a signal: the activity's intent merges into it and signals once.
        pending = payload
    }

    fun captureFromIntent(intent: Intent) {
        val fromPush = intent.getBooleanExtra(EXTRA_FROM_PUSH, false)
        val raw = intent.getStringExtra(LocalNotificationHelper.EXTRA_NOTIFICATION_DATA)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val payload = if (raw != null) {
            // Malformed JSON yields null, so such an intent adds nothing unless it carries the
            // push marker.
            runCatching { JSONObject(raw) }.getOrNull()
        } else {
            payloadFromBundle(intent.extras)
        }
        when {
            payload != null -> storePending(mergePending(pending, payload))
            // A push-marked intent with no payload leaves an existing pending payload untouched
            // and emits nothing. The bare marker is stored only when nothing is pending.
            fromPush && pending == null -> storePending(JSONObject().put("_openedFromPush", true))
        }
    }

    private fun storePending(payload: JSONObject) {
        pending = payload
        _pendingUpdates.tryEmit(Unit)
    }

    private fun mergePending(existing: JSONObject?, incoming: JSONObject): JSONObject {
        if (existing == null) return incoming
        // Incoming keys overwrite existing ones in place, so pending {a:1,b:2} merged with {b:3}
        // becomes {a:1,b:3}.
        incoming.keys().forEach { key ->
            existing.put(key, incoming.get(key))
        }
        return existing
    }

    fun consume(): JSONObject? {
        val data = pending
        pending = null
        return data
    }

    private fun payloadFromExtras(extra: Map<String, String>?): JSONObject? {
        if (extra.isNullOrEmpty()) return null
        val json = JSONObject()
        var hasData = false
        extra.forEach { (key, value) ->
            if (shouldSkipKey(key) || value.isBlank()) return@forEach
            json.put(key, value)
            hasData = true
        }
        return if (hasData) json else null
    }

    private fun payloadFromBundle(bundle: Bundle?): JSONObject? {
        if (bundle == null || bundle.isEmpty) return null
        val json = JSONObject()
        var hasData = false
        bundle.keySet().forEach { key ->
            if (shouldSkipKey(key)) return@forEach
            // Non-string extras are stored as their trimmed toString() text.
            val value = bundle.get(key)?.toString()?.trim().orEmpty()
            if (value.isEmpty()) return@forEach
            json.put(key, value)
            hasData = true
        }
        return if (hasData) json else null
    }

    private fun shouldSkipKey(key: String): Boolean =
        key == EXTRA_FROM_PUSH ||
            key.startsWith("android.") ||
            key.startsWith("google.") ||
            key in umengInternalKeys
}
