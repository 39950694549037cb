/*
 * Process-wide holder that lazily builds one WebViewManager and one PluginManager over a fixed
 * plugin list. ensureInitialized checks for an Application context and then calls init, and the
 * lateinit getters throw until init has finished.
 */
package com.renmetor.bczh.runtime

import android.app.Application
import android.content.Context
import com.renmetor.bczh.plugin.CachePlugin
import com.renmetor.bczh.plugin.DevicePlugin
import com.renmetor.bczh.plugin.MediaPlugin
import com.renmetor.bczh.plugin.NavigationBridgePlugin
import com.renmetor.bczh.plugin.NotificationPlugin
import com.renmetor.bczh.plugin.PaymentBridgePlugin
import com.renmetor.bczh.plugin.PluginManager
import com.renmetor.bczh.plugin.PrivacyBridgePlugin
import com.renmetor.bczh.plugin.UiChromePlugin
import com.renmetor.bczh.plugin.UpdateBridgePlugin
import com.renmetor.bczh.runtime.resource.ResourceManager
import com.renmetor.bczh.runtime.webview.WebViewManager

object AppRuntime {
    /**
     * Volatile so the unlocked first check in init sees a write made under the lock on another
     * thread.
     */
    @Volatile
    private var initialized = false

    lateinit var webViewManager: WebViewManager
        private set

    lateinit var plugins: PluginManager
        private set

    fun init(application: Application) {
        if (initialized) return
        synchronized(this) {
            // Second check inside the lock stops a thread that waited on it from rebuilding both
            // managers.
            if (initialized) return
            webViewManager = WebViewManager()
            plugins = PluginManager(
                listOf(
                    DevicePlugin(),
                    CachePlugin(),
                    NavigationBridgePlugin(),
                    MediaPlugin(),
                    NotificationPlugin(),
                    PaymentBridgePlugin(),
                    PrivacyBridgePlugin(),
                    UiChromePlugin(),
                    UpdateBridgePlugin(),
                )
            )
            // Set only after both lateinit fields are assigned, so no thread skips ahead to
            // unassigned managers.
            initialized = true
        }
    }

    fun ensureInitialized(context: Context) {
        val app = context.applicationContext as? Application
            ?: error("AppRuntime requires Application context")
        init(app)
    }

    /**
     * Builds a new ResourceManager on each call rather than caching one.
     */
    fun resourceManager(context: Context): ResourceManager = ResourceManager(context.applicationContext)
}
