/*
 * Turns an image, given as a content URI or an in-memory bitmap, into a JSON object with base64
 * JPEG bytes, a data URL, the pixel size and the byte count. Both entry points run on the IO
 * dispatcher, shrink the image so its longer edge fits maxEdge, then use the shared JPEG encoder.
 * The URI path reads only the bounds first, then decodes with a power-of-two sample size before
 * exact scaling. Failures come back as Result failures with the message cancelled, load_failed or
 * encode_failed.
 */
package com.renmetor.bczh.bridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Encodes picked images into a JPEG base64 JSON payload.
 */
object PickImageEncoder {
    suspend fun fromUri(
        context: Context,
        uri: Uri?,
        quality: Float,
        maxEdge: Int?,
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        // A null URI is treated as a cancelled pick.
        if (uri == null) return@withContext Result.failure(Exception("cancelled"))
        try {
            val resolver = context.applicationContext.contentResolver
            val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, boundsOpts) }
            // Zero bounds cover both an unreadable image and a null stream from the resolver.
            if (boundsOpts.outWidth <= 0 || boundsOpts.outHeight <= 0) {
                return@withContext Result.failure(Exception("load_failed"))
            }
            boundsOpts.inJustDecodeBounds = false
            // The same options object is reused, so the second decode applies the sample size
            // computed from the bounds pass.
            boundsOpts.inSampleSize = computeInSampleSize(boundsOpts.outWidth, boundsOpts.outHeight, maxEdge)
            val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, boundsOpts) }
                ?: return@withContext Result.failure(Exception("load_failed"))
            try {
                val scaled = scaleToMaxEdge(bitmap, maxEdge)
                // Scaling may return the same bitmap, so the source is recycled only when a
                // distinct copy replaced it.
                if (scaled != bitmap) bitmap.recycle()
                val json = encodeJpeg(scaled, quality)
                if (!scaled.isRecycled) scaled.recycle()
                Result.success(json)
            } catch (_: Exception) {
                // The source may already be recycled after scaling, hence the check.
                if (!bitmap.isRecycled) bitmap.recycle()
                Result.failure(Exception("encode_failed"))
            }
        } catch (_: Exception) {
            Result.failure(Exception("load_failed"))
        }
    }

    suspend fun fromBitmap(
        bitmap: Bitmap?,
        quality: Float,
        maxEdge: Int?,
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        if (bitmap == null) return@withContext Result.failure(Exception("cancelled"))
        try {
            val working = scaleToMaxEdge(bitmap, maxEdge)
            // The caller's bitmap is recycled when a scaled copy replaces it, so callers must not
            // use it afterwards.
            if (working != bitmap) bitmap.recycle()
            try {
                encodeJpeg(working, quality).let { Result.success(it) }
            } catch (_: Exception) {
                Result.failure(Exception("encode_failed"))
            } finally {
                if (!working.isRecycled) working.recycle()
            }
        } catch (_: Exception) {
            Result.failure(Exception("encode_failed"))
        }
    }

    /**
     * Doubles the sample while the sampled long edge is over twice maxEdge, and scaleToMaxEdge
     * does the exact scaling afterwards. For a 4000 px edge and maxEdge 1000, 4000 > 2000 gives 2,
     * and 2000 is not over 2000, so the result is 2.
     */
    private fun computeInSampleSize(width: Int, height: Int, maxEdge: Int?): Int {
        if (maxEdge == null || maxEdge <= 0) return 1
        var sample = 1
        val longEdge = maxOf(width, height)
        while (longEdge / sample > maxEdge * 2) sample *= 2
        return sample
    }

    private fun scaleToMaxEdge(src: Bitmap, maxEdge: Int?): Bitmap {
        if (maxEdge == null || maxEdge <= 0) return src
        val w = src.width
        val h = src.height
        val longEdge = maxOf(w, h)
        if (longEdge <= maxEdge) return src
        val ratio = maxEdge.toFloat() / longEdge.toFloat()
        // Both edges use one ratio to keep the aspect ratio. For example, 2000x1500 with maxEdge
        // 1000 gives 1000x750, and coerceAtLeast stops a thin edge from rounding to 0.
        val nw = (w * ratio).roundToInt().coerceAtLeast(1)
        val nh = (h * ratio).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, nw, nh, true)
    }

    private fun encodeJpeg(bitmap: Bitmap, quality: Float): JSONObject {
        // A 0..1 quality becomes a clamped percentage: 0.85 gives 85, 0 gives 5 and 1.5 gives 100.
        val q = (quality * 100f).roundToInt().coerceIn(5, 100)
        val stream = ByteArrayOutputStream()
        val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, q, stream)
        if (!ok) throw Exception("encode_failed")
        val bytes = stream.toByteArray()
        if (bytes.isEmpty()) throw Exception("encode_failed")
        // NO_WRAP keeps the base64 on one line, so it can go straight into the data URL.
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val mime = "image/jpeg"
        return JSONObject().apply {
            put("mimeType", mime)
            put("base64", base64)
            put("dataUrl", "data:$mime;base64,$base64")
            put("width", bitmap.width)
            put("height", bitmap.height)
            put("byteLength", bytes.size)
        }
    }
}
