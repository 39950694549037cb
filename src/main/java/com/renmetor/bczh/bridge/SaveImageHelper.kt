/*
 * Turns the parameters of an image-saving call into bytes, identifies the image type from its
 * leading bytes, and writes the bytes into the shared Pictures collection through MediaStore.
 * readBytes picks the source, and sniffMime rejects anything that is not PNG, JPEG, GIF or WebP.
 * insert uses the pending-flag flow on Android 10 and later, and writes the file directly on older
 * versions. Any failure, including unsupported_image and save_failed, becomes a failed Result from
 * save.
 */
package com.renmetor.bczh.bridge

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.renmetor.bczh.runtime.resource.RuntimePackageDownloader
import java.io.File
import org.json.JSONObject

/**
 * Saves the image of a `saveImage` call (`url`, `dataUrl` or `base64`, tried in that order) to
 * the device's Pictures collection.
 */
object SaveImageHelper {
    fun save(context: Context, params: JSONObject): Result<JSONObject> = runCatching {
        val bytes = readBytes(context, params)
        // The mime type also supplies the file extension: image/jpeg gives IMG_<millis>.jpeg.
        val mime = sniffMime(bytes) ?: error("unsupported_image")
        val name = "IMG_${System.currentTimeMillis()}.${mime.substringAfter('/')}"
        // The JSON reply is built only after the MediaStore write succeeded.
        val uri = insert(context, name, mime, bytes)
        JSONObject()
            .put("saved", true)
            .put("uri", uri.toString())
            .put("mimeType", mime)
            .put("byteLength", bytes.size)
    }

    private fun readBytes(context: Context, params: JSONObject): ByteArray {
        val url = params.optString("url", "").trim()
        // A data: value given in url is decoded in place and never downloaded.
        if (url.startsWith("data:", ignoreCase = true)) return decodeDataUrl(url)
        if (url.isNotEmpty()) {
            // The download goes to a temp file in cache, which is read into memory and then
            // deleted in finally, even when the download throws.
            val tmp = File.createTempFile("save", ".img", context.cacheDir)
            try {
                RuntimePackageDownloader.download(url, tmp) { _, _ -> }
                return tmp.readBytes()
            } finally {
                tmp.delete()
            }
        }
        val dataUrl = params.optString("dataUrl", "").trim()
        if (dataUrl.isNotEmpty()) return decodeDataUrl(dataUrl)
        // With no url and no dataUrl, base64 is decoded. A missing base64 decodes to an empty
        // array, which sniffMime then rejects as unsupported_image.
        return Base64.decode(params.optString("base64", "").trim(), Base64.DEFAULT)
    }

    /** `data:image/png;base64,....`: only the part after the comma is decoded. */
    private fun decodeDataUrl(dataUrl: String): ByteArray =
        Base64.decode(dataUrl.substringAfter(',', ""), Base64.DEFAULT)

    /** The image type from the file's first bytes; null when they are no known image. */
    private fun sniffMime(b: ByteArray): String? = when {
        // These are the usual signature bytes of each format: PNG starts 0x89 'P' 'N', JPEG starts
        // 0xFF 0xD8, GIF starts with GIF8, and WebP has WEBP at offset 8. The size checks keep
        // every read inside the array.
        b.size > 8 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() -> "image/png"
        b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
        b.size > 6 && String(b, 0, 4, Charsets.US_ASCII) == "GIF8" -> "image/gif"
        b.size > 12 && String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        else -> null
    }

    private fun insert(context: Context, name: String, mime: String, bytes: ByteArray): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
        }
        // From Android 10 the row is inserted with IS_PENDING set to 1, so other apps do not see a
        // half-written image. Clearing it after the write publishes the image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            values.put(MediaStore.Images.Media.IS_PENDING, 1)
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("save_failed")
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("save_failed")
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            return uri
        }
        // Before Android 10 the file is written by path (WRITE_EXTERNAL_STORAGE) and then indexed.
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        // mkdirs above creates the Pictures folder if it does not exist yet. A file with the same
        // name is overwritten.
        val file = File(dir, name).apply { writeBytes(bytes) }
        @Suppress("DEPRECATION")
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        // If the MediaStore insert returns null, the file is still on disk, and its file uri is
        // returned instead.
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: Uri.fromFile(file)
    }
}
