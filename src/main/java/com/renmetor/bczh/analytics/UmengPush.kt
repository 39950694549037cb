/*
 * Registers the device with PushAgent, installs the click handler and caches the device token from
 * the success callback. getDeviceToken prefers that cache; otherwise it asks PushAgent for its
 * registration id and caches any non-blank result. Unless both key and secret are non-blank,
 * register and onAppStart do nothing, and getDeviceToken returns an empty string when no token is
 * cached.
 */
package com.renmetor.bczh.analytics

import android.content.Context
import android.util.Log
import com.renmetor.bczh.BuildConfig
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushRegisterCallback
import java.util.concurrent.atomic.AtomicBoolean

/** 友盟 U-Push 注册。 */
object UmengPush {
    private const val TAG = "UmengPush"
    private const val APP_KEY = "YOUR_UMENG_APP_KEY"
    private const val MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET"

    private val appStartReported = AtomicBoolean(false)

    @Volatile
    internal var cachedDeviceToken: String? = null

    fun isConfigured(): Boolean =
        APP_KEY.isNotBlank() && MESSAGE_SECRET.isNotBlank()

    fun register(context: Context) {
        if (!isConfigured()) return
        val agent = PushAgent.getInstance(context.applicationContext)
        // Uses the package of the generated BuildConfig class as the resource package name, and
        // skips the call when that name is null or blank.
        BuildConfig::class.java.`package`?.name?.takeIf { it.isNotBlank() }?.let {
            agent.setResourcePackageName(it)
        }
        agent.notificationClickHandler = UmengPushClickHandler()
        agent.register(object : UPushRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                cachedDeviceToken = deviceToken
                Log.i(TAG, "registered deviceToken")
            }

            override fun onFailure(errCode: String, errDesc: String) {
                Log.e(TAG, "register failed code=$errCode desc=$errDesc")
            }
        })
    }

    fun getDeviceToken(context: Context): String {
        cachedDeviceToken?.takeIf { it.isNotBlank() }?.let { return it }
        if (!isConfigured()) return ""
        // Any exception from PushAgent becomes null, and the method then returns an empty string.
        val token = runCatching {
            PushAgent.getInstance(context.applicationContext).registrationId
        }.getOrNull()
        if (!token.isNullOrBlank()) {
            cachedDeviceToken = token
        }
        return token.orEmpty()
    }

    fun onAppStart(context: Context) {
        // compareAndSet turns the flag from false to true once, so only the first caller in the
        // process reaches PushAgent.onAppStart, even across threads. When push is unconfigured,
        // the flag stays false.
        if (!isConfigured() || !appStartReported.compareAndSet(false, true)) return
        PushAgent.getInstance(context.applicationContext).onAppStart()
    }
}
