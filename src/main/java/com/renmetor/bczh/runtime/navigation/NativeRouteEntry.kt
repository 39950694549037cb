/*
 * Pairs a native tab screen with optional JSON parameters for routing.
 */
package com.renmetor.bczh.runtime.navigation

import com.renmetor.bczh.bootstrap.NativeTabScreen
import org.json.JSONObject

data class NativeRouteEntry(
    val screen: NativeTabScreen,
    val params: JSONObject? = null
)
