/*
 * Named events with optional JSON payloads that a BridgeContext forwards to its own tab through
 * the shell view model. Keyboard events carry visibility plus height in pixels and in
 * density-independent units.
 */
package com.renmetor.bczh.runtime.bridge

import org.json.JSONObject

data class NativeShellEvent(
    val name: String,
    val data: JSONObject? = null,
) {
    companion object {
        fun keyboardShow(heightPx: Int, heightDp: Double): NativeShellEvent = NativeShellEvent(
            name = "keyboard.show",
            data = JSONObject()
                .put("visible", true)
                .put("height", heightPx)
                .put("heightDp", heightDp),
        )

        /**
         * Hide keeps the same three keys as show, with zero heights, so both events share one
         * payload shape.
         */
        fun keyboardHide(): NativeShellEvent = NativeShellEvent(
            name = "keyboard.hide",
            data = JSONObject()
                .put("visible", false)
                .put("height", 0)
                .put("heightDp", 0.0),
        )
    }
}

fun BridgeContext.postShellEvent(event: NativeShellEvent) {
    shellViewModel.postWebEvent(tabIndex, event.name, event.data)
}

fun BridgeContext.postShellEvent(name: String, data: JSONObject? = null) {
    postShellEvent(NativeShellEvent(name = name, data = data))
}
