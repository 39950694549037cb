/*
 * Runs process-wide setup before any activity, in this order: WebView debugging, the app runtime,
 * network reachability monitoring, analytics pre-initialisation (which checks no consent) and the
 * local notification channel.
 */
package com.renmetor.bczh

import android.app.Application
import com.renmetor.bczh.analytics.UmengAnalytics
import com.renmetor.bczh.bridge.LocalNotificationHelper
import com.renmetor.bczh.runtime.AppRuntime
import com.renmetor.bczh.runtime.network.NetworkReachability
import com.renmetor.bczh.web.WebViewDebug

class ShellApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        WebViewDebug.install()
        AppRuntime.init(this)
        NetworkReachability.start(this)
        UmengAnalytics.preInit(this)
        LocalNotificationHelper.ensureChannel(this)
    }
}
