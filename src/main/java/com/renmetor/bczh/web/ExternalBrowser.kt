package com.renmetor.bczh.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a URL outside the app, in whatever the system picks for ACTION_VIEW. */
object ExternalBrowser {
    /**
     * Returns false for a blank URL, one without a scheme, or when no app takes the intent.
     */
    fun open(context: Context, url: String?): Boolean {
        val value = url?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val uri = Uri.parse(value)
        if (uri.scheme.isNullOrEmpty()) return false
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
