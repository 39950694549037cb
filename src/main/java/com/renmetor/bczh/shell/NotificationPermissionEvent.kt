/*
 * Data class pairing a WebView with a message id string.
 */
package com.renmetor.bczh.shell

import android.webkit.WebView

data class NotificationPermissionEvent(
    val webView: WebView,
    val messageId: String,
)
