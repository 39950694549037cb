/*
 * Stores one raw response body string per appId and env pair in a private SharedPreferences file,
 * and reads it back unchanged. Nothing here parses or validates the body.
 */
package com.renmetor.bczh.bootstrap

import android.content.Context

/**
 * The last tab-bar API body that parsed, kept per app id and environment in SharedPreferences.
 */
object TabBarConfigCache {
    private const val PREFS = "tab_bar_config_cache"

    private fun key(appId: String, env: String) = "body:$appId:$env"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A blank stored body counts as no cache, the same as a missing key.
     */
    fun hasRemoteCache(context: Context, appId: String, env: String): Boolean =
        !load(context, appId, env).isNullOrBlank()

    fun save(context: Context, appId: String, env: String, body: String) {
        // apply writes to disk in the background, but a load made right after already sees the new
        // value.
        prefs(context).edit().putString(key(appId, env), body).apply()
    }

    fun load(context: Context, appId: String, env: String): String? =
        prefs(context).getString(key(appId, env), null)
}
