/*
 * Wraps analytics startup in two stages. preInit runs at process start. init later configures the
 * SDK once, turns on automatic page collection and starts push registration on a background
 * thread. Calls return early when no app key is set, and lifecycle events go to MobclickAgent.
 */
package com.renmetor.bczh.analytics

import android.content.Context
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

/** 友盟 U-App 统计 + 推送封装。 */
object UmengAnalytics {
    private const val TAG = "UmengAnalytics"

    // 后续如需更换友盟应用，直接改这里即可。
    private const val APP_KEY = "YOUR_UMENG_APP_KEY"
    private const val MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET"
    private val CHANNEL = "bczh".trim()

    @Volatile
    private var initialized = false

    /** 是否已配置友盟 AppKey。 */
    fun isConfigured(): Boolean = APP_KEY.isNotBlank()

    /** 冷启动预初始化。 */
    fun preInit(context: Context) {
        if (!isConfigured()) return
        // A blank channel falls back to "online_release". CHANNEL is trimmed, so a value of only
        // whitespace counts as blank.
        val channel = CHANNEL.ifBlank { "online_release" }
        UMConfigure.setLogEnabled(false)
        UMConfigure.preInit(context.applicationContext, APP_KEY, channel)
    }

    /** 完成 UMConfigure 初始化并开启自动页面统计。 */
    fun init(context: Context) {
        // initialized is set only after UMConfigure.init and push registration have started, so a
        // later call returns here.
        if (!isConfigured() || initialized) return
        val appContext = context.applicationContext
        val channel = CHANNEL.ifBlank { "online_release" }
        val secret = MESSAGE_SECRET.trim()
        UMConfigure.init(
            appContext,
            APP_KEY,
            channel,
            UMConfigure.DEVICE_TYPE_PHONE,
            secret,
        )
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        if (UmengPush.isConfigured()) {
            // register runs on a separate thread, not on the caller's thread.
            Thread { UmengPush.register(appContext) }.start()
        }
        initialized = true
        Log.i(TAG, "initialized channel=$channel push=${UmengPush.isConfigured()}")
    }

    /** 上报 App 启动（每个进程仅首次生效）。 */
    fun onAppStart(context: Context) {
        UmengPush.onAppStart(context)
    }

    fun onResume(context: Context) {
        if (!isConfigured()) return
        MobclickAgent.onResume(context)
    }

    fun onPause(context: Context) {
        if (!isConfigured()) return
        MobclickAgent.onPause(context)
    }
}
