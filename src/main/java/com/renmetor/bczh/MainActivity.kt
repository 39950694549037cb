/*
 * Hosts the Compose shell UI with the font scale pinned to 1.0, and starts analytics at launch
 * only when privacy consent is stored. Launch and new intents go to PushLaunchNavigation, which
 * keeps any push or notification payload for a later consume(). Analytics resume and pause
 * reporting follows the activity lifecycle.
 */
package com.renmetor.bczh

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.renmetor.bczh.analytics.PushLaunchNavigation
import com.renmetor.bczh.analytics.UmengAnalytics
import com.renmetor.bczh.privacy.PrivacyConsentStore

class MainActivity : ComponentActivity() {

    companion object {
        const val EXTRA_DEBUG_NOTIFY_NOW = "debug_notify_now"
        const val EXTRA_DEBUG_NOTIFY_SCHEDULE = "debug_notify_schedule"
    }

    // 固定 App 显示字体大小，限制系统字体缩放
    override fun attachBaseContext(newBase: Context) {
        // Copies the configuration so the incoming context's own object stays unchanged, then
        // forces a scale of 1.0 so text ignores the user's system font size setting.
        val config = Configuration(newBase.resources.configuration)
        config.fontScale = 1.0f
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App start is reported only after consent, and UmengPush.onAppStart ignores any call
        // after the first one in the process.
        if (PrivacyConsentStore.hasAgreed(this)) {
            UmengAnalytics.onAppStart(this)
        }

        setContent {
            ShellApp()
        }

        // 冷启动 intent; a recreated activity keeps an intent whose payload was already captured.
        if (savedInstanceState == null) handleLaunchIntent(intent)
        handleDebugLocalNotificationIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent, and a recreated activity then
        // keeps this intent rather than the launch one.
        setIntent(intent)
        handleLaunchIntent(intent)
        handleDebugLocalNotificationIntent(intent)
    }

    private fun handleLaunchIntent(intent: Intent?) {
        intent ?: return
        PushLaunchNavigation.captureFromIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        UmengAnalytics.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        UmengAnalytics.onPause(this)
    }

    private fun handleDebugLocalNotificationIntent(intent: Intent?) {
    }
}
