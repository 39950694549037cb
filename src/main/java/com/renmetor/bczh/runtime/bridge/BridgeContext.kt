/*
 * Bundles one bridge message with the view, tab and coordinators a handler needs.
 */
package com.renmetor.bczh.runtime.bridge

import android.content.Context
import android.webkit.WebView
import com.renmetor.bczh.runtime.navigation.NavigationCoordinator
import com.renmetor.bczh.shell.ShellViewModel

data class BridgeContext(
    val appContext: Context,
    val webView: WebView,
    val tabIndex: Int,
    val shellViewModel: ShellViewModel,
    val navigation: NavigationCoordinator,
    val messageId: String?,
    val callType: String,
    val method: String,
    val params: Any?,
) {
    /**
     * A reply is expected only when the id is non-empty and the call type is anything but "post".
     */
    val isCall: Boolean
        get() = callType != "post" && !messageId.isNullOrEmpty()
}
