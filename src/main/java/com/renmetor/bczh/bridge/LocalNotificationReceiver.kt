/*
 * Handles the broadcast sent when a scheduled local notification is due: it checks the action and
 * the id extra, then passes the id to LocalNotificationHelper.deliver with the application
 * context.
 */
package com.renmetor.bczh.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 本地通知展示：到点后投递的广播。
 */
class LocalNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTION_SHOW) return
        // Whitespace is trimmed first, so a missing or blank id ends handling and nothing is
        // delivered.
        val id = intent.getStringExtra(EXTRA_ID)?.trim().orEmpty()
        if (id.isEmpty()) return
        LocalNotificationHelper.deliver(context.applicationContext, id)
    }

    companion object {
        const val ACTION_SHOW = "com.renmetor.bczh.LOCAL_NOTIFICATION_SHOW"
        const val EXTRA_ID = "id"
        const val EXTRA_REQUEST_CODE = "requestCode"
    }
}
