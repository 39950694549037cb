/*
 * Switches off remote debugging of WebView contents for the whole app.
 */
package com.renmetor.bczh.web

import android.webkit.WebView

object WebViewDebug {
    fun install() {
        // 关闭 WebView 远程调试。
        WebView.setWebContentsDebuggingEnabled(false)
    }
}
