/*
 * Data class pairing a WebView and message id with a JSONObject of parameters.
 */
package com.renmetor.bczh.shell

import android.webkit.WebView

import org.json.JSONObject

data class SaveImageEvent(
    val webView: WebView,
    val messageId: String,
    val params: JSONObject,
)
