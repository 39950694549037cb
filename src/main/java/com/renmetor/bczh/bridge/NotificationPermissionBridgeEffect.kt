/*
 * Answers web-page requests for notification permission over the WebView bridge. Requests arrive
 * from the view model's event flow. On Android before 13, or when posting is already allowed, the
 * reply is "granted" at once. Otherwise the event is parked in the view model and the system
 * dialog is launched. The dialog's callback takes the parked event back and replies granted or
 * denied through a JavaScript call on the requesting WebView.
 */
package com.renmetor.bczh.bridge

import android.Manifest
import android.os.Build
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.renmetor.bczh.shell.ShellViewModel
import org.json.JSONObject

@Composable
fun NotificationPermissionBridgeEffect(
    shellViewModel: ShellViewModel,
) {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val event = shellViewModel.consumeNotificationPermissionRequest() ?: return@rememberLauncherForActivityResult
        LocalNotificationHelper.markPermissionAsked(context)
        respondNotificationPermission(
            webView = event.webView,
            messageId = event.messageId,
            ok = true,
            data = JSONObject().put("status", if (granted) "granted" else "denied"),
            error = null,
        )
    }

    LaunchedEffect(Unit) {
        shellViewModel.notificationPermissionEvents.collect { event ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                respondNotificationPermission(
                    webView = event.webView,
                    messageId = event.messageId,
                    ok = true,
                    data = JSONObject().put("status", "granted"),
                    error = null,
                )
                return@collect
            }

            if (LocalNotificationHelper.canPostNotifications(context)) {
                LocalNotificationHelper.markPermissionAsked(context)
                respondNotificationPermission(
                    webView = event.webView,
                    messageId = event.messageId,
                    ok = true,
                    data = JSONObject().put("status", "granted"),
                    error = null,
                )
                return@collect
            }

            // Holding must come before launching, because the callback receives only the boolean
            // and reads the request back from the view model.
            shellViewModel.holdNotificationPermissionRequest(event)
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

private fun respondNotificationPermission(
    webView: WebView,
    messageId: String,
    ok: Boolean,
    data: JSONObject?,
    error: String?,
) {
    // Null data becomes a JavaScript null, while a null error becomes an empty quoted string.
    val dataJson = data?.toString() ?: "null"
    val errorJson = JSONObject.quote(error ?: "")
    val okJson = if (ok) "true" else "false"
    // Quoting makes the id a JavaScript string literal, so an id a"b arrives as "a\"b".
    val js = "window.NativeBridge._handleNativeResponse(${JSONObject.quote(messageId)}, $okJson, $dataJson, $errorJson)"
    // Posting queues the evaluation on the WebView's message queue instead of running it on the
    // calling thread.
    webView.post { webView.evaluateJavascript(js, null) }
}
