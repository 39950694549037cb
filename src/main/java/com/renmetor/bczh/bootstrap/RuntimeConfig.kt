/*
 * Reads a runtime update descriptor from an API response. fromApiResponse tries data.runtime, then
 * data.config.runtime. fromJson builds a record only when a URL is present.
 * hasRuntimeInApiResponse checks the same two places but only for a present, non-null key, so it
 * can be true while fromApiResponse returns null, for example when runtime has no url.
 */
package com.renmetor.bczh.bootstrap

import org.json.JSONObject

data class RuntimeConfig(
    val updateType: RuntimeUpdateType,
    val url: String,
    val version: String?,
    val md5: String?,
) {
    /**
     * Enabled needs both a HOT or FORCE type and a non-blank URL.
     */
    val isEnabled: Boolean get() = updateType != RuntimeUpdateType.NONE && url.isNotBlank()

    companion object {
        fun fromJson(o: JSONObject?): RuntimeConfig? {
            if (o == null) return null
            // Prefers url and falls back to downloadUrl; both are trimmed.
            val url =
                o.optString("url", "").trim()
                    .ifEmpty { o.optString("downloadUrl", "").trim() }
            if (url.isEmpty()) return null
            // The raw value is not trimmed here; fromRaw trims it and maps unknown values to NONE.
            val raw =
                o.optString("updateType", "").ifEmpty { o.optString("update_type", "") }
            val updateType = RuntimeUpdateType.fromRaw(raw)
            val version = o.optString("version", "").trim().ifEmpty { null }
            // md5 falls back to checksum, and empty becomes null.
            val md5 =
                o.optString("md5", "").trim()
                    .ifEmpty { o.optString("checksum", "").trim() }
                    .ifEmpty { null }
            return RuntimeConfig(
                updateType = updateType,
                url = url,
                version = version,
                md5 = md5,
            )
        }

        fun hasRuntimeInApiResponse(json: JSONObject): Boolean {
            val data = json.optJSONObject("data")
            if (data != null) {
                if (data.has("runtime") && !data.isNull("runtime")) return true
                val nested = data.optJSONObject("config")
                if (nested != null && nested.has("runtime") && !nested.isNull("runtime")) {
                    return true
                }
            }
            return false
        }

        fun fromApiResponse(json: JSONObject): RuntimeConfig? {
            val data = json.optJSONObject("data") ?: return null
            val runtime = data.optJSONObject("runtime")
            val fromData = fromJson(runtime)
            if (fromData != null) return fromData
            val nestedConfig = data.optJSONObject("config") ?: return null
            return fromJson(nestedConfig.optJSONObject("runtime"))
        }
    }
}
