/*
 * Opens the app's web tab and calls the native bridge's pickImage, saveImage and updateApp methods
 * from its WebView, including their "media." and "app." names. It checks both the answers and the
 * activities the app starts. A method that waits on a picker or a download gives no immediate
 * answer; its later answer is fetched by request id. Robolectric shadows stand in for the photo
 * picker's result, the install permission and the installer hand-off.
 */
package com.renmetor.bczh.bridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import com.renmetor.bczh.ScriptRecordingWebView
import com.renmetor.bczh.scripts
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity.IntentForResult

/** Picking and saving images, and the in-app update. */
@Config(shadows = [ScriptRecordingWebView::class])
class MediaUpdateBridgeTest : WebTabTest() {
    /**
     * Its 16 x 16 size is what makes maxEdge 8 scale to 8 x 8 below.
     */
    private val png = File("stubs/api/data/files/weapon.png").readBytes() // 16 x 16
    private val apkUrl = "https://api.service.example/files/app.apk"

    /**
     * Waits until the activity starts one for a result. Robolectric hands each started intent out
     * only once, so every call returns the next picker.
     */
    private fun nextPicker(): IntentForResult {
        var picker: IntentForResult? = null
        // The condition must return a Boolean, so the intent is captured through also.
        waitFor { shadowOf(activity()).nextStartedActivityForResult?.also { picker = it } != null }
        return picker!!
    }

    @Test
    fun pickImageAnswersThePickedPhotoOrCancelled() {
        val wv = openWebTab()
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(png) }
        // There is no immediate answer while the picker is open.
        assertNull(call(wv, "pickImage", JSONObject().put("maxEdge", 8)))
        val picker = nextPicker()
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
        // A second pick while one is pending is refused at once.
        assertEquals("busy", error(call(wv, "media.pickImage")))
        // Hands the open picker a file URI as its result, which lets r1 answer.
        shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val image = ok(answer(wv, "r1"))
        // The PNG comes back as JPEG, scaled so its longer edge is 8.
        assertEquals("image/jpeg", image.getString("mimeType"))
        assertEquals(8, image.getInt("width"))
        assertEquals(8, image.getInt("height"))
        assertTrue(image.getString("dataUrl").startsWith("data:image/jpeg;base64,"))

        call(wv, "pickImage")
        // A cancelled result carries no data intent.
        shadowOf(activity()).receiveResult(nextPicker().intent, Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", error(answer(wv)))
        // The test device has no camera.
        call(wv, "pickImage", JSONObject().put("source", "Camera"))
        assertEquals("camera_unavailable", error(answer(wv)))
    }

    @Test
    fun saveImageStoresADownloadedOrInlineImage() {
        val wv = openWebTab()
        // A blank url is rejected before any download starts.
        assertEquals("invalid_params", error(call(wv, "saveImage", JSONObject().put("url", " "))))

        // A second save while the first one downloads is turned away.
        fun save(id: String, params: JSONObject) = bridge(wv).postMessage(
            JSONObject().put("id", id).put("type", "call").put("method", "saveImage").put("params", params).toString(),
        )
        // The s1 and s2 ids come from the helper above rather than the test's own counter.
        save("s1", JSONObject().put("url", "https://api.service.example/files/weapon.png"))
        save("s2", JSONObject().put("base64", Base64.encodeToString(png, Base64.NO_WRAP)))
        // s2 is answered before s1 finishes downloading.
        assertEquals("busy", error(answer(wv, "s2")))
        val downloaded = ok(answer(wv, "s1"))
        assertTrue(downloaded.getString("uri").startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        assertEquals("image/png", downloaded.getString("mimeType"))
        // byteLength matches the source file's size.
        assertEquals(png.size, downloaded.getInt("byteLength"))

        call(wv, "media.saveImage", JSONObject().put("dataUrl", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)))
        val inline = ok(answer(wv))
        assertEquals("image/png", inline.getString("mimeType"))
        assertEquals(png.size, inline.getInt("byteLength"))
    }

    @Test
    fun updateAppDownloadsChecksAndHandsTheApkToTheInstaller() {
        val wv = openWebTab()
        // A non-HTTP scheme is refused at once.
        assertEquals("invalid_url", error(call(wv, "updateApp", JSONObject().put("url", "ftp://example.com/app.apk"))))
        // An offered versionCode of 1 counts as already installed.
        call(wv, "updateApp", JSONObject().put("url", apkUrl).put("versionCode", 1))
        assertEquals("already_latest", ok(answer(wv)).getString("status"))

        call(wv, "updateApp", JSONObject().put("url", apkUrl).put("versionCode", 2))
        // Robolectric disallows unknown-source installs by default, so the app fails and opens the
        // permission screen.
        assertEquals("install_not_permitted", error(answer(wv)))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A checksum that does not match the download fails and removes the cached APK.
        call(wv, "updateApp", JSONObject().put("url", apkUrl).put("md5", "0".repeat(32)))
        assertEquals("checksum_mismatch", error(answer(wv)))
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())

        call(wv, "app.update", JSONObject().put("url", apkUrl).put("md5", "a151a753c0297729f7e647666754539e"))
        // The test expects r5 as the id of its fifth call.
        assertEquals("install_intent_launched", ok(answer(wv, "r5")).getString("status"))
        val progress = scripts(wv).last { it.startsWith("window.NativeBridge._handleUpdateAppProgress(\"r5\", ") }
        val size = File("stubs/api/data/files/app.apk").length()
        // The last progress report has loaded and total both equal to the file size, at 100
        // percent.
        assertTrue(progress, progress.endsWith("{\"phase\":\"downloading\",\"loaded\":$size,\"total\":$size,\"percent\":100})"))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a FileProvider URI for the cached update.
        assertEquals("content://com.renmetor.bczh.fileprovider/updates/update.apk", install.dataString)
        // Reading through the content resolver shows that the whole APK is reachable from that
        // URI.
        assertEquals(size, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }.size.toLong())
    }
}
