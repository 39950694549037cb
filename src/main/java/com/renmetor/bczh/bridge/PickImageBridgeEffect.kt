/*
 * Answers each pick-image event from the view model with exactly one JavaScript call back into the
 * event's WebView. Gallery picks and camera previews run as coroutines: each stores its suspended
 * continuation in an AtomicReference, and the matching launcher callback clears and resumes it. A
 * camera request that still needs permission is parked in pendingCameraPick and finished inside
 * the permission callback. That callback then takes over releasing the view model's busy state
 * from the collector.
 */
package com.renmetor.bczh.bridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.renmetor.bczh.shell.PickImageEvent
import com.renmetor.bczh.shell.ShellViewModel
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * 收集 [ShellViewModel] 的选图事件，通过系统图库或相机预览取图，编码后经 NativeBridge 回传给页面。
 */
@Composable
fun PickImageBridgeEffect(shellViewModel: ShellViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The gallery pick in flight. The callback takes it with getAndSet(null), so a result resumes
    // it at most once, and a cleared reference makes a late result a no-op.
    val photoCont = remember { AtomicReference<Continuation<Uri?>?>() }
    val cameraCont = remember { AtomicReference<Continuation<Bitmap?>?>() }
    // The camera event waiting on the permission dialog. It is taken with getAndSet(null), so only
    // one permission result answers it.
    val pendingCameraPick = remember { AtomicReference<PickImageEvent?>() }

    val pickVisual =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            photoCont.getAndSet(null)?.resume(uri)
        }
    val takePreview =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bm ->
            cameraCont.getAndSet(null)?.resume(bm)
        }
    val requestCameraPermission =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            val ev = pendingCameraPick.getAndSet(null)
            // With no parked event there is nothing to answer the page with, but the busy state
            // handed over by the collector must still be released.
            if (ev == null) {
                shellViewModel.releasePickImageBusy()
                return@rememberLauncherForActivityResult
            }
            // The permission callback cannot suspend, so the camera work runs in the composition
            // scope, and its finally releases the busy state the collector skipped.
            scope.launch {
                try {
                    if (!granted) {
                        respondPick(ev.webView, ev.messageId, false, null, "camera_unavailable")
                        return@launch
                    }
                    // A granted permission does not prove the device has a camera or that an
                    // activity is present, so both are checked again here.
                    val activity = context as? ComponentActivity
                    if (activity == null ||
                        !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                    ) {
                        respondPick(ev.webView, ev.messageId, false, null, "camera_unavailable")
                        return@launch
                    }
                    // The continuation is stored before the launch so the result callback can find
                    // it. Cancellation clears it so that a result arriving later is dropped.
                    val bmp =
                        suspendCancellableCoroutine<Bitmap?> { cont ->
                            cameraCont.set(cont)
                            takePreview.launch(null)
                            cont.invokeOnCancellation { cameraCont.set(null) }
                        }
                    deliverBitmapResult(ev, bmp)
                } finally {
                    shellViewModel.releasePickImageBusy()
                }
            }
        }

    LaunchedEffect(Unit) {
        // Events are handled one at a time: the collector stays suspended while a picker is open,
        // so the next event is only taken after the current one has been answered.
        shellViewModel.pickImageEvents.collect { ev ->
            // 交给权限回调后，由回调负责释放忙碌状态
            var handedOff = false
            try {
                val activity = context as? ComponentActivity
                if (activity == null) {
                    respondPick(ev.webView, ev.messageId, false, null, "presenter_missing")
                    return@collect
                }
                // The source is matched without case, so "Camera" and "CAMERA" both take the
                // camera path. Any other value, including an empty one, falls through to the
                // gallery.
                val source = ev.source.lowercase()
                if (source == "camera") {
                    if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                        respondPick(ev.webView, ev.messageId, false, null, "camera_unavailable")
                        return@collect
                    }
                    val granted =
                        ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.CAMERA,
                        ) == PackageManager.PERMISSION_GRANTED
                    if (!granted) {
                        // The event is parked before the dialog is launched, so the permission
                        // callback always finds it.
                        pendingCameraPick.set(ev)
                        handedOff = true
                        requestCameraPermission.launch(Manifest.permission.CAMERA)
                        return@collect
                    }
                    val bmp =
                        suspendCancellableCoroutine<Bitmap?> { cont ->
                            cameraCont.set(cont)
                            takePreview.launch(null)
                            cont.invokeOnCancellation { cameraCont.set(null) }
                        }
                    deliverBitmapResult(ev, bmp)
                    return@collect
                }
                val uri =
                    suspendCancellableCoroutine<Uri?> { cont ->
                        photoCont.set(cont)
                        pickVisual.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                        cont.invokeOnCancellation { photoCont.set(null) }
                    }
                // A null URI means the user closed the picker without choosing, which is reported
                // to the page as "cancelled".
                if (uri == null) {
                    respondPick(ev.webView, ev.messageId, false, null, "cancelled")
                    return@collect
                }
                val r =
                    PickImageEncoder.fromUri(
                        context.applicationContext,
                        uri,
                        ev.quality,
                        ev.maxEdge,
                    )
                // The encoder's failure message is passed on to the page as the error code, with
                // "load_failed" used when it has no message.
                r.fold(
                    onSuccess = { data ->
                        respondPick(ev.webView, ev.messageId, true, data, null)
                    },
                    onFailure = { e ->
                        respondPick(
                            ev.webView,
                            ev.messageId,
                            false,
                            null,
                            e.message ?: "load_failed",
                        )
                    },
                )
            } finally {
                if (!handedOff) {
                    shellViewModel.releasePickImageBusy()
                }
            }
        }
    }
}

/**
 * Finishes a camera pick. A null bitmap means the preview was dismissed and is reported as
 * "cancelled". Otherwise the bitmap is encoded with the event's quality and maxEdge, and
 * "encode_failed" stands in for a failure with no message.
 */
private suspend fun deliverBitmapResult(
    ev: PickImageEvent,
    bmp: Bitmap?,
) {
    if (bmp == null) {
        respondPick(ev.webView, ev.messageId, false, null, "cancelled")
        return
    }
    PickImageEncoder.fromBitmap(
        bmp,
        ev.quality,
        ev.maxEdge,
    ).fold(
        onSuccess = { data -> respondPick(ev.webView, ev.messageId, true, data, null) },
        onFailure = { e ->
            respondPick(
                ev.webView,
                ev.messageId,
                false,
                null,
                e.message ?: "encode_failed",
            )
        },
    )
}

/**
 * Builds the call the page's bridge expects. For example, messageId "a1" with ok false and error
 * "cancelled" gives window.NativeBridge._handleNativeResponse("a1", false, null, "cancelled"). On
 * success the error argument becomes "" and data is inlined as a JSON object literal.
 */
private fun respondPick(
    webView: WebView,
    messageId: String,
    ok: Boolean,
    data: JSONObject?,
    error: String?,
) {
    val js =
        "window.NativeBridge._handleNativeResponse(" +
            "${JSONObject.quote(messageId)}, " +
            "${if (ok) "true" else "false"}, " +
            "${data?.toString() ?: "null"}, " +
            "${JSONObject.quote(error ?: "")}" +
            ")"
    // evaluateJavascript must run on the WebView's UI thread, and this function is reached from
    // coroutines and callbacks, so the call is posted to that thread.
    webView.post {
        webView.evaluateJavascript(js, null)
    }
}
