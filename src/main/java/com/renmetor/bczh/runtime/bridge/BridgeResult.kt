/*
 * Handler outcomes; RuntimeBridge sends a JavaScript callback only for Respond and Unknown, and
 * only when a call id exists.
 */
package com.renmetor.bczh.runtime.bridge

import org.json.JSONObject

sealed interface BridgeResult {
    data class Respond(
        val ok: Boolean,
        val result: JSONObject? = null,
        val error: String? = null,
    ) : BridgeResult

    data object NoReply : BridgeResult

    data object AsyncPending : BridgeResult

    data class Unknown(val method: String) : BridgeResult
}
