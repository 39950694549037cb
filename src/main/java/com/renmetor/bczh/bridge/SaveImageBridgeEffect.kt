/*
 * Turns save-image events from the shell view model into saved images and reports each outcome to
 * the web page as a JavaScript callback. Before Android Q, if write-storage permission is missing,
 * the event is parked in the view model's pending slot and the permission dialog opens. The
 * dialog's result takes the event back and either saves it or answers "permission_denied". Both
 * the denial branch and runSave release the view model's save-image busy flag.
 */
package com.renmetor.bczh.bridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.renmetor.bczh.shell.SaveImageEvent
import com.renmetor.bczh.shell.ShellViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun SaveImageBridgeEffect(shellViewModel: ShellViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the event waiting on the permission dialog, so the result callback can tell which
    // request it answers, also in an activity recreated while the dialog shows.
    val pendingRequest = shellViewModel.pendingSaveImageRequest
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val event = pendingRequest.getAndSet(null) ?: return@rememberLauncherForActivityResult
            if (!granted) {
                respondSave(event.webView, event.messageId, false, null, "permission_denied")
                shellViewModel.releaseSaveImageBusy()
                return@rememberLauncherForActivityResult
            }
            scope.launch {
                runSave(shellViewModel, context, event)
            }
        }

    // The Unit key starts collection once for the composition's lifetime. Events that need no
    // dialog suspend inside collect until runSave finishes, so they are saved one after another.
    LaunchedEffect(Unit) {
        shellViewModel.saveImageEvents.collect { event ->
            val needsLegacyPermission =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
            if (needsLegacyPermission) {
                pendingRequest.set(event)
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                runSave(shellViewModel, context, event)
            }
        }
    }
}

private suspend fun runSave(shellViewModel: ShellViewModel, context: Context, event: SaveImageEvent) {
    try {
        // The helper runs on the IO dispatcher and gets the application context, which keeps file
        // work off the main thread.
        val result = withContext(Dispatchers.IO) {
            SaveImageHelper.save(context.applicationContext, event.params)
        }
        result
            .onSuccess { data ->
                respondSave(event.webView, event.messageId, true, data, null)
            }.onFailure { error ->
                respondSave(
                    event.webView,
                    event.messageId,
                    false,
                    null,
                    error.message ?: "save_failed"
                )
            }
    } finally {
        // The finally block releases the busy flag even when saving throws instead of returning a
        // failed result.
        shellViewModel.releaseSaveImageBusy()
    }
}

private fun respondSave(
    webView: WebView,
    messageId: String,
    ok: Boolean,
    data: JSONObject?,
    error: String?
) {
    // With no data the script gets the literal null. An absent error is sent as an empty quoted
    // string.
    val dataStr = data?.toString() ?: "null"
    val errorJs = JSONObject.quote(error ?: "")
    val okStr = if (ok) "true" else "false"
    val script =
        "window.NativeBridge._handleNativeResponse(${JSONObject.quote(messageId)}, " +
            "$okStr, $dataStr, $errorJs)"
    // post runs evaluateJavascript on the WebView's UI thread, whatever thread respondSave was
    // called from.
    webView.post {
        webView.evaluateJavascript(script, null)
    }
}
