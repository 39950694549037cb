/*
 * Gives each tab a fixed pool key of the form "tab:<index>" and forwards acquire, release, preload
 * and teardown to a WebViewPool.
 */
package com.renmetor.bczh.runtime.webview

import android.webkit.WebView

class WebViewManager(
    private val pool: WebViewPool = WebViewPool(),
) {
    fun tabSlot(tabIndex: Int): String = "tab:$tabIndex"

    fun acquire(slot: String, factory: () -> WebView): WebView = pool.acquire(slot, factory)

    fun releaseTab(tabIndex: Int, destroy: Boolean = false) {
        pool.release(tabSlot(tabIndex), destroy)
    }

    /**
     * Loads the URL only if that tab's WebView already exists in the pool, otherwise nothing
     * happens.
     */
    fun preloadTab(tabIndex: Int, url: String) {
        pool.warm(tabSlot(tabIndex), url)
    }

    fun destroyAll() {
        pool.clear(destroyAll = true)
    }
}
