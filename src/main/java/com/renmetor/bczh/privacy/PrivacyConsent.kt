/*
 * Saves the consent flag only if it is not already set, then starts Umeng analytics in the same
 * call when it is configured.
 */
package com.renmetor.bczh.privacy

import android.content.Context
import com.renmetor.bczh.analytics.UmengAnalytics

/** 隐私同意入口。 */
object PrivacyConsent {
  /**
   * 记录用户已同意隐私政策，并在统计已配置时初始化统计。
   *
   * @return 固定为 true。
   */
  fun grant(context: Context): Boolean {
    val appContext = context.applicationContext
    if (!PrivacyConsentStore.hasAgreed(appContext)) {
      PrivacyConsentStore.setAgreed(appContext)
    }
    if (UmengAnalytics.isConfigured()) {
      UmengAnalytics.init(appContext)
      UmengAnalytics.onAppStart(appContext)
    }
    return true
  }
}
