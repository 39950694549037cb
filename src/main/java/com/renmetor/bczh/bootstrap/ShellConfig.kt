/*
 * Parses the shell layout, which is either a tab bar of tabs or one single URL. fromApiResponse
 * rejects failed envelopes, locates the config object and reads it through fromJsonObject. Tabs
 * are parsed by tabsFromJsonArray. The result is kept only if validated finds content for the
 * chosen mode.
 */
package com.renmetor.bczh.bootstrap

import org.json.JSONArray
import org.json.JSONObject

data class ShellConfig(
    val useTabBar: Boolean,
    val tabs: List<WebTabConfig>?,
    val singleURL: String?,
    val selectedTabId: String?,
) {
    /**
     * Tab mode needs at least one tab, and single mode needs a non-blank URL; selectedTabId is not
     * checked.
     */
    fun validated(): ShellConfig? =
        when {
            useTabBar && !tabs.isNullOrEmpty() -> this
            !useTabBar && !singleURL.isNullOrBlank() -> this
            else -> null
        }

    companion object {
        /**
         * A missing useTabBar counts as true, so a payload with only singleURL fails validation.
         */
        fun fromJsonObject(o: JSONObject): ShellConfig =
            ShellConfig(
                useTabBar = o.optBoolean("useTabBar", true),
                tabs = o.optJSONArray("tabs")?.toTabList(),
                singleURL = o.optString("singleURL", "").trim().ifEmpty { null },
                selectedTabId = o.optString("selectedTabId", "").trim().ifEmpty { null },
            )

        /** 解析 tabs 数组，跳过既无 native 又无 url 的项 */
        fun tabsFromJsonArray(arr: JSONArray): List<WebTabConfig> =
            (0 until arr.length()).mapNotNull { i ->
                val t = arr.optJSONObject(i) ?: return@mapNotNull null
                val nativeScreen =
                    NativeTabScreen.fromJson(t.optString("native", "").trim())
                val url = t.optString("url", "").trim()
                // A native tab may have an empty URL; for example, native "armory" with no url is
                // kept.
                if (nativeScreen == null && url.isEmpty()) return@mapNotNull null
                WebTabConfig(
                    id = t.optString("id", "").trim().ifEmpty { null },
                    title = t.optString("title", "").trim().ifEmpty { null },
                    icon = t.optString("icon", "").trim().ifEmpty { null },
                    url = url,
                    nativeScreen = nativeScreen,
                )
            }

        private fun JSONArray.toTabList(): List<WebTabConfig> = tabsFromJsonArray(this)

        fun fromApiResponse(json: JSONObject): ShellConfig? {
            // If ok or code is absent, the check passes; ok=false or any code other than 200 gives
            // null.
            if (json.has("ok") && !json.optBoolean("ok", false)) return null
            if (json.has("code") && json.optInt("code") != 200) return null
            // Without a data object, the whole response is searched.
            val data = json.optJSONObject("data") ?: json
            // If neither config nor tabConfig is an object, data itself is read as the config.
            val config = data.optJSONObject("config") ?: data.optJSONObject("tabConfig") ?: data
            return fromJsonObject(config).validated()
        }
    }
}
