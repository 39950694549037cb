/*
 * Data class bundling a WebView, message id and url with nullable expectedVersionCode and md5.
 */
package com.renmetor.bczh.shell

import android.webkit.WebView

data class UpdateAppEvent(
    val webView: WebView,
    val messageId: String,
    val url: String,
    val expectedVersionCode: Long?,
    val md5: String?,
)
