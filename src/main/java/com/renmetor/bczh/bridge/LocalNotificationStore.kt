/*
 * Keeps pending local-notification records as one JSON array string in private SharedPreferences,
 * matched by each record's "id" field. Every write reads the whole array through list, builds a
 * new array and saves it with apply, so each change is a read-modify-write of the full list with
 * no locking between callers.
 */
package com.renmetor.bczh.bridge

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地通知队列持久化，以 JSON 数组存入 SharedPreferences，按 id 去重。
 */
object LocalNotificationStore {

    private const val PREFS = "local_notifications"
    private const val KEY_PENDING = "pending"

    fun list(context: Context): JSONArray {
        val raw = prefs(context).getString(KEY_PENDING, "[]") ?: "[]"
        // A missing key or unparsable text yields an empty array, so callers never see a parse
        // error.
        return try { JSONArray(raw) } catch (_: Throwable) { JSONArray() }
    }

    fun get(context: Context, id: String): JSONObject? {
        val arr = list(context)
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id", "") == id) return o
        }
        return null
    }

    fun upsert(context: Context, record: JSONObject) {
        // A record with a missing or blank id is not stored at all.
        val id = record.optString("id", "").ifBlank { return }
        val arr = list(context)
        val out = JSONArray()
        var replaced = false
        // Non-object entries are dropped from the rewritten array, and a match keeps its position:
        // upserting b into [a,b,c] gives [a,b',c].
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id", "") == id) {
                out.put(record)
                replaced = true
            } else {
                out.put(o)
            }
        }
        if (!replaced) out.put(record)
        prefs(context).edit().putString(KEY_PENDING, out.toString()).apply()
    }

    fun remove(context: Context, id: String): Boolean {
        val arr = list(context)
        val out = JSONArray()
        var removed = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id", "") == id) {
                removed = true
            } else {
                out.put(o)
            }
        }
        // Storage is written only when an entry matched, and the return value reports that.
        if (removed) prefs(context).edit().putString(KEY_PENDING, out.toString()).apply()
        return removed
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_PENDING).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
