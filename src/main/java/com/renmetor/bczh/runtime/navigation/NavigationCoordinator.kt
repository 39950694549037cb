/*
 * Declares the per-tab navigation operations a shell exposes: pushing native screens or URLs,
 * going back, resetting web content, switching or hiding tabs, and relaying H5 route changes and
 * web events. Most calls take a tab index to pick the target tab.
 */
package com.renmetor.bczh.runtime.navigation

import android.webkit.WebView
import com.renmetor.bczh.bootstrap.NativeTabScreen
import org.json.JSONObject

interface NavigationCoordinator {
    fun pushNative(tabIndex: Int, screen: NativeTabScreen, params: JSONObject? = null)
    fun push(tabIndex: Int, url: String)
    /**
     * The webView argument defaults to null, so a back request can be made without one.
     */
    fun requestBack(tabIndex: Int, webView: WebView? = null)
    fun resetWebFromBridge(tabIndex: Int, url: String, selectedTabId: String? = null)
    /**
     * Params is untyped, so each implementation decides how to read it.
     */
    fun setTabsFromBridge(params: Any?)
    fun notifyH5RouteChanged(tabIndex: Int, url: String)
    fun registerH5RouteListener(tabIndex: Int, listener: ((String) -> Unit)?)
    fun selectTab(index: Int)
    fun setTabBarHidden(hidden: Boolean)
    fun postWebEvent(tabIndex: Int, event: String, data: JSONObject? = null)
    fun openExternal(url: String?)
    /** 远程 JSBridge：指定 tab 注入自定义 header 色条 */
    fun setRuntimeSafeAreaColor(tabIndex: Int, colorRaw: String)
    /** 远程 JSBridge：指定 tab 的安全区穿透设置 */
    fun setRuntimeIgnoreSafeArea(tabIndex: Int, edgesRaw: String)
}
