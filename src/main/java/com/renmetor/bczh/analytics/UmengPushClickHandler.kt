/*
 * Sends each handled click kind (launch app, open activity, custom action) down one path. The
 * message extras are first stored in PushLaunchNavigation, then MainActivity starts with those
 * extras and a push marker.
 */
package com.renmetor.bczh.analytics

import android.content.Context
import android.content.Intent
import android.util.Log
import com.renmetor.bczh.MainActivity
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage

/** 友盟通知栏点击：统一拉起主界面。 */
class UmengPushClickHandler : UmengNotificationClickHandler() {

    override fun launchApp(context: Context, msg: UMessage) {
        openMain(context, msg)
    }

    override fun openActivity(context: Context, msg: UMessage) {
        openMain(context, msg)
    }

    override fun dealWithCustomAction(context: Context, msg: UMessage) {
        openMain(context, msg)
    }

    private fun openMain(context: Context, msg: UMessage) {
        PushLaunchNavigation.captureFromMessage(msg)
        val intent = mainActivityIntent(context, msg)
        Log.i(TAG, "openMain action=${msg.action} activity=${msg.activity} extra=${msg.extra}")
        context.startActivity(intent)
    }

    companion object {
        private const val TAG = "UmengPushClick"

        /**
         * NEW_TASK allows the start from a non-activity context. With CLEAR_TOP and SINGLE_TOP, an
         * existing MainActivity in the task comes to the top and gets the intent through
         * onNewIntent, where captureFromIntent merges the extras into the pending payload.
         */
        fun mainActivityIntent(context: Context, msg: UMessage? = null): Intent =
            Intent(context, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )
                putExtra(PushLaunchNavigation.EXTRA_FROM_PUSH, true)
                msg?.extra?.forEach { (key, value) ->
                    if (!value.isNullOrBlank()) {
                        putExtra(key, value)
                    }
                }
            }
    }
}
