/*
 * Runs the in-app upgrade requests that ShellViewModel emits, inside a composable's lifetime, and
 * reports every outcome back to the web page by injecting JavaScript into the requesting WebView.
 * Each event passes through version, permission, download and checksum checks in order, and the
 * first failing check answers the request. Download progress is marshalled to the main thread
 * before it reaches the WebView. The ViewModel's busy flag is released after each event, so the
 * next request can start.
 */
package com.renmetor.bczh.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.renmetor.bczh.shell.ShellViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The download callback can fire on the IO dispatcher, so progress is posted through this
 * main-looper handler before emitUpdateAppProgress touches the WebView.
 */
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Compose-side collector for [ShellViewModel.updateAppEvents] — APP 内升级闭环。
 *
 * 流水线:
 * 0. context 不是 ComponentActivity → 返回失败 presenter_missing
 * 1. 已是最新:有 expectedVersionCode 且 currentVersionCode >= expected →
 *    success({ status: already_latest, appBuild })
 * 2. 无安装权限:canInstallPackages 为 false → 尝试打开未知来源安装设置页,
 *    返回失败 install_not_permitted
 * 3. 下载阶段经 NativeBridge._handleUpdateAppProgress 下发进度( payload 含
 *    phase=downloading / loaded / total / percent, total 未知但已有数据时 percent 为 -1 )
 * 4. 带 md5 时校验, 不符 → 删除文件并返回 checksum_mismatch; 否则启动安装 →
 *    success({ status: install_intent_launched }), 安装结果由系统处理
 * 其余异常 → download_failed; 无论哪个分支结束都释放升级占位。
 */
@Composable
fun UpdateAppBridgeEffect(shellViewModel: ShellViewModel) {
    val context = LocalContext.current

    // The Unit key starts the collector once and cancels it when the composable leaves. collect
    // handles events one at a time, so a second request waits until the current download finishes.
    LaunchedEffect(Unit) {
        shellViewModel.updateAppEvents.collect { ev ->
            try {
                val activity = context as? ComponentActivity
                if (activity == null) {
                    respondUpdate(ev.webView, ev.messageId, ok = false, data = null, error = "presenter_missing")
                    // return@collect ends only this event; the finally block still releases the
                    // busy flag.
                    return@collect
                }
                val appContext = activity.applicationContext

                // 目标版本已安装 → 直接成功, appBuild 取当前版本号
                val expected = ev.expectedVersionCode
                if (expected != null) {
                    val current = AppUpdateHelper.currentVersionCode(appContext)
                    if (current >= expected) {
                        respondUpdate(
                            ev.webView,
                            ev.messageId,
                            ok = true,
                            data = JSONObject()
                                .put("status", "already_latest")
                                .put("appBuild", current.toString()),
                            error = null,
                        )
                        return@collect
                    }
                }

                if (!AppUpdateHelper.canInstallPackages(appContext)) {
                    // If the settings screen cannot be opened, that failure is swallowed and the
                    // answer is still install_not_permitted.
                    runCatching {
                        appContext.startActivity(AppUpdateHelper.unknownAppsSettingsIntent(appContext))
                    }
                    respondUpdate(ev.webView, ev.messageId, ok = false, data = null, error = "install_not_permitted")
                    return@collect
                }

                // getOrThrow turns a failed download Result into an exception, which the catch
                // below reports as download_failed.
                val apk = withContext(Dispatchers.IO) {
                    AppUpdateHelper.downloadApk(appContext, ev.url) { loaded, total ->
                        mainHandler.post { emitUpdateAppProgress(ev.webView, ev.messageId, loaded, total) }
                    }.getOrThrow()
                }
                val expectedMd5 = ev.md5
                // A null or blank md5 skips verification entirely.
                if (!expectedMd5.isNullOrBlank() && !AppUpdateHelper.verifyMd5(apk, expectedMd5)) {
                    runCatching { apk.delete() }
                    respondUpdate(ev.webView, ev.messageId, ok = false, data = null, error = "checksum_mismatch")
                    return@collect
                }

                // A failed install launch also throws, so it too is reported as download_failed.
                AppUpdateHelper.launchInstall(appContext, apk).getOrThrow()
                respondUpdate(
                    ev.webView,
                    ev.messageId,
                    ok = true,
                    data = JSONObject().put("status", "install_intent_launched"),
                    error = null,
                )
            } catch (_: Exception) {
                // 任一步骤异常 → download_failed
                respondUpdate(ev.webView, ev.messageId, ok = false, data = null, error = "download_failed")
            } finally {
                // 任一分支结束都释放升级占位
                shellViewModel.releaseUpdateAppBusy()
            }
        }
    }
}

/** 通过 NativeBridge._handleUpdateAppProgress 向 web 下发下载进度, 需在主线程调用 */
private fun emitUpdateAppProgress(webView: WebView, messageId: String, loaded: Long, total: Long) {
    val percent = when {
        // Multiplying before dividing keeps precision: 2500 of 10000 bytes gives 25. coerceIn
        // clamps overshoot, so 12000 of 10000 gives 100 rather than 120.
        total > 0 -> (loaded * 100 / total).toInt().coerceIn(0, 100)
        // When total is zero or negative, it is treated as unknown: -1 means bytes are arriving,
        // and 0 means nothing has arrived yet.
        loaded > 0 -> -1
        else -> 0
    }
    val payload = JSONObject()
        .put("phase", "downloading")
        .put("loaded", loaded)
        .put("total", total)
        .put("percent", percent)
    // JSONObject.quote turns messageId into an escaped JS string literal, and the payload's
    // toString is a valid JS object literal.
    webView.evaluateJavascript(
        "window.NativeBridge._handleUpdateAppProgress(${JSONObject.quote(messageId)}, $payload)",
        null,
    )
}

/** 结果回注 → NativeBridge._handleNativeResponse, 投递到 WebView 线程执行 */
private fun respondUpdate(
    webView: WebView,
    messageId: String,
    ok: Boolean,
    data: JSONObject?,
    error: String?,
) {
    // Null data becomes the JS literal null rather than an empty object.
    val dataJson = data?.toString() ?: "null"
    val script = "window.NativeBridge._handleNativeResponse(" +
            "${JSONObject.quote(messageId)}, ${if (ok) "true" else "false"}, $dataJson, ${JSONObject.quote(error ?: "")})"
    // Posting to the WebView keeps evaluateJavascript on the UI thread whichever thread calls
    // respondUpdate.
    webView.post { webView.evaluateJavascript(script, null) }
}
