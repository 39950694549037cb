/*
 * Keeps one WebView per string key in a concurrent map. acquire creates the view on first use and
 * reuses it afterwards. release either keeps the view for reuse or destroys and drops it, and
 * clear empties the whole map.
 */
package com.renmetor.bczh.runtime.webview

import android.webkit.WebView
import java.util.concurrent.ConcurrentHashMap

class WebViewPool {
    private class Slot(val webView: WebView) {
        var inUse: Boolean = false
    }

    private val slots = ConcurrentHashMap<String, Slot>()

    fun acquire(key: String, factory: () -> WebView): WebView {
        // The factory runs only when no slot exists for the key, so later calls return the same
        // WebView.
        val slot = slots.getOrPut(key) { Slot(factory()) }
        slot.inUse = true
        return slot.webView
    }

    fun release(key: String, destroy: Boolean = false) {
        val slot = slots[key] ?: return
        slot.inUse = false
        // Without destroy the slot stays in the map, so the next acquire gets the same view back.
        if (destroy) {
            // A failure in destroy is swallowed so that the slot is still removed.
            runCatching { slot.webView.destroy() }
            slots.remove(key)
        }
    }

    fun peek(key: String): WebView? = slots[key]?.webView

    fun warm(key: String, url: String) {
        val slot = slots[key] ?: return
        slot.webView.loadUrl(url)
    }

    fun clear(destroyAll: Boolean = true) {
        if (destroyAll) {
            slots.values.forEach { runCatching { it.webView.destroy() } }
        }
        slots.clear()
    }
}
