/*
 * Keeps the consent flag in a private SharedPreferences file. hasAgreed defaults to false,
 * setAgreed writes true asynchronously through apply, and nothing here clears the flag.
 */
package com.renmetor.bczh.privacy

import android.content.Context

/** 用 SharedPreferences 存储用户的隐私同意状态。 */
internal object PrivacyConsentStore {
  private const val PREFS = "privacy_consent"
  private const val KEY_AGREED = "agreed"

  fun hasAgreed(context: Context): Boolean {
    val appContext = context.applicationContext
    return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getBoolean(KEY_AGREED, false)
  }

  fun setAgreed(context: Context) {
    val appContext = context.applicationContext
    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(KEY_AGREED, true)
      .apply()
  }
}
