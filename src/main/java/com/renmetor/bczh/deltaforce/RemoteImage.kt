package com.renmetor.bczh.deltaforce

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Loads [url] with the shared [DeltaForceApi.client]. A null or blank URL, or a failed load, shows a
 * plain placeholder instead.
 */
@Composable
internal fun RemoteImage(url: String?, contentDescription: String?, modifier: Modifier) {
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = url?.takeIf(String::isNotBlank)?.let { link ->
            withContext(Dispatchers.IO) {
                runCatching {
                    val request = Request.Builder().url(link).build()
                    DeltaForceApi.client.newCall(request).execute().use { response ->
                        response.body?.byteStream()?.let(BitmapFactory::decodeStream)?.asImageBitmap()
                    }
                }.getOrNull()
            }
        }
    }
    val loaded = bitmap
    if (loaded != null) {
        Image(
            bitmap = loaded,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(
            modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.Image,
                contentDescription = contentDescription,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
