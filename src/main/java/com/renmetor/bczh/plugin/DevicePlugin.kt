/*
 * Replies to getDeviceInfo or device.info calls with a JSON object describing the OS version,
 * device model, this app's package, its version name and code, and the push device token.
 */
package com.renmetor.bczh.plugin

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.renmetor.bczh.analytics.UmengPush
import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult
import org.json.JSONObject

internal class DevicePlugin : NativePlugin {
    override val methods: Set<String> = setOf("getDeviceInfo", "device.info")

    override fun handle(ctx: BridgeContext): BridgeResult? {
        // Other methods return null so an outer handler can deal with them; a non-call gets
        // NoReply.
        if (ctx.method != "getDeviceInfo" && ctx.method != "device.info") return null
        if (!ctx.isCall) return BridgeResult.NoReply
        return BridgeResult.Respond(true, buildDeviceInfo(ctx.appContext))
    }

    private fun buildDeviceInfo(ctx: Context): JSONObject {
        val pm = ctx.packageManager
        val pkg = ctx.packageName
        // Tiramisu and newer take the flags object; older versions use the deprecated int
        // overload.
        val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") pm.getPackageInfo(pkg, 0)
        }
        val json = JSONObject()
        json.put("platform", "Android")
        json.put("systemVersion", Build.VERSION.RELEASE)
        json.put("model", Build.MODEL)
        json.put("packageName", pkg)
        json.put("appVersion", pInfo.versionName ?: "")
        // From Android P the long version code is used; earlier versions fall back to the int
        // versionCode.
        json.put("appBuild", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION") pInfo.versionCode.toString()
        })
        // U-Push deviceToken
        json.put("deviceToken", UmengPush.getDeviceToken(ctx))
        return json
    }
}
