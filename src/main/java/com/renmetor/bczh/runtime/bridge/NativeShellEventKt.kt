@file:JvmName("NativeShellEventKt")

package com.renmetor.bczh.runtime.bridge

import org.json.JSONObject

/**
 * The event is handed to the shell view model, tagged with this context's tab index.
 */
fun BridgeContext.postShellEvent(event: NativeShellEvent) {
    shellViewModel.postWebEvent(tabIndex, event.name, event.data)
}

fun BridgeContext.postShellEvent(name: String, data: JSONObject? = null) {
    postShellEvent(NativeShellEvent(name = name, data = data))
}
