/*
 * Data class bundling a WebView and message id with source, quality and nullable maxEdge.
 */
package com.renmetor.bczh.shell

import android.webkit.WebView

data class PickImageEvent(
    val webView: WebView,
    val messageId: String,
    val source: String,
    val quality: Float,
    val maxEdge: Int?,
)
