/*
 * Handles navigation-related bridge calls, where several legacy names and their domain.method
 * aliases share one branch, and routes each to ctx.navigation, AppRouter or ExternalBrowser.
 * Params are read from a JSONObject through readUrl, which yields a trimmed, non-empty "url" or
 * null. Every branch except browser opening ends in ack, so it reports ok even when the params
 * were missing and nothing happened. Browser opening alone reports open_failed or invalid_url, and
 * only in call mode.
 */
package com.renmetor.bczh.plugin

import com.renmetor.bczh.bootstrap.NativeTabScreen
import com.renmetor.bczh.runtime.bridge.BridgeContext
import com.renmetor.bczh.runtime.bridge.BridgeResult
import com.renmetor.bczh.runtime.router.AppRouter
import com.renmetor.bczh.web.ExternalBrowser
import org.json.JSONObject

/**
 * 导航 / 路由 / TabBar 相关 Bridge。
 *
 * 旧方法名与新 domain.method 风格并存。
 */
class NavigationBridgePlugin : NativePlugin {

    /**
     * Each name here needs a matching branch in handle, because an unmatched name reaches else and
     * returns null, which PluginManager turns into Unknown.
     */
    override val methods: Set<String> = setOf(
        "push",
        "back",
        "openBrowser",
        "openSystemBrowser",
        "browser.open",
        "setTabs",
        "__routeChanged",
        "router.open",
        "router.reset",
        "resetWeb",
        "router.back",
        "router.external",
        "router.browser",
    )

    override fun handle(ctx: BridgeContext): BridgeResult? = when (ctx.method) {
        // ── 内置 WebView 内部路由变化通知 ──────────────────────────
        //
        // 用于记录当前 H5 页面 URL；非调用模式下同样执行。
        "__routeChanged" -> {
            // A missing or blank url skips the notification, but ack still answers ok.
            readUrl(ctx.params)?.let { ctx.navigation.notifyH5RouteChanged(ctx.tabIndex, it) }
            ack(ctx)
        }

        // ── 重置 / 重定向 Web ────────────────────────────────────────
        //
        // params:
        // - url: 要切到的新 Web URL
        // - selectedTabId: TabBar 高亮项 id（可选）
        "router.reset", "resetWeb" -> {
            val targetUrl = readUrl(ctx.params)
            if (!targetUrl.isNullOrBlank()) {
                // The cast always succeeds here, because a non-null targetUrl implies JSONObject
                // params. Example: " home " becomes "home", while "" or "   " becomes null through
                // takeIf.
                val selectedTabId = (ctx.params as? JSONObject)?.optString("selectedTabId", "")?.trim()
                ctx.navigation.resetWebFromBridge(
                    tabIndex = ctx.tabIndex,
                    url = targetUrl,
                    selectedTabId = selectedTabId?.takeIf { it.isNotEmpty() },
                )
            }
            ack(ctx)
        }

        // ── 返回上一页 ──────────────────────────
        //
        // 把 webView 一起交给 navigation.requestBack 处理回退。
        "router.back", "back" -> {
            ctx.navigation.requestBack(ctx.tabIndex, ctx.webView)
            ack(ctx)
        }

        // ── 打开原生页面或交给 AppRouter 打开 ──────
        "router.open" -> {
            val params = ctx.params as? JSONObject
            // A named screen takes priority; only when fromJson returns null does the url/target
            // fallback run.
            val nativeScreen = NativeTabScreen.fromJson(params?.optString("screen", "")?.trim())
            if (nativeScreen != null) {
                ctx.navigation.pushNative(ctx.tabIndex, nativeScreen, params)
            } else {
                // url 优先，其次 target
                val target = readUrl(ctx.params)
                    ?: params?.optString("target", "")?.trim()
                // target is trimmed but not filtered for emptiness, so {target: "  "} becomes ""
                // and is dropped here without opening anything.
                if (!target.isNullOrBlank()) {
                    AppRouter.open(ctx.appContext, target, ctx.tabIndex, ctx.navigation, ctx.webView)
                }
            }
            ack(ctx)
        }

        // ── 打开系统浏览器 ───────────────────────────────────
        //
        // 旧名：openBrowser / openSystemBrowser / router.browser / router.external
        // 新名：browser.open（browser domain）
        "openSystemBrowser", "openBrowser",
        "router.browser", "router.external",
        "browser.open" -> {
            // Returns handleOpenBrowser's own result instead of ack, so open failures can reach
            // the caller.
            handleOpenBrowser(ctx)
        }

        // ── 原生页面跳转
        //
        // params: { screen: "transfer", params: {...} }
        "push" -> {
            val params = ctx.params as? JSONObject
            val nativeScreen = NativeTabScreen.fromJson(params?.optString("screen", "")?.trim())
            if (nativeScreen != null) {
                ctx.navigation.pushNative(ctx.tabIndex, nativeScreen, params)
            } else {
                // 无 screen 时按 url 跳转（如 { url: "..." }）
                val url = readUrl(ctx.params)
                if (!url.isNullOrBlank()) {
                    // http(s) 和 app:// 交给 AppRouter，其余 push 到当前 Tab
                    if (url.startsWith("app://", ignoreCase = true) ||
                        url.startsWith("http://", ignoreCase = true) ||
                        url.startsWith("https://", ignoreCase = true)
                    ) {
                        AppRouter.open(ctx.appContext, url, ctx.tabIndex, ctx.navigation, ctx.webView)
                    } else {
                        ctx.navigation.push(ctx.tabIndex, url)
                    }
                }
            }
            ack(ctx)
        }

        // ── 设置 TabBar ───────────────────────────────────────────
        //
        // 内置WebView 通过此方法覆盖 TabBar 的项目列表。
        "setTabs" -> {
            // The raw params, of any type and possibly null, are passed on unchecked.
            ctx.navigation.setTabsFromBridge(ctx.params)
            ack(ctx)
        }

        else -> null
    }

    /**
     * 处理系统浏览器打开逻辑，同时供旧名和新名共用。
     */
    private fun handleOpenBrowser(ctx: BridgeContext): BridgeResult {
        // In call mode a blank url gives invalid_url, a failed open gives open_failed, and success
        // echoes the url. In non-call mode the browser is still opened, but the outcome is never
        // reported.
        val url = readUrl(ctx.params)
        return if (!url.isNullOrBlank()) {
            val opened = ExternalBrowser.open(ctx.appContext, url)
            if (ctx.isCall) {
                // 调用模式：返回实际结果
                if (opened) {
                    BridgeResult.Respond(ok = true, result = JSONObject().put("ok", true).put("url", url))
                } else {
                    BridgeResult.Respond(ok = false, error = "open_failed")
                }
            } else {
                BridgeResult.NoReply
            }
        } else {
            if (ctx.isCall) {
                BridgeResult.Respond(ok = false, error = "invalid_url")
            } else {
                BridgeResult.NoReply
            }
        }
    }

    /**
     * Shared reply for fire-and-forget branches: call mode gets {ok:true}, and anything else gets
     * NoReply.
     */
    private fun ack(ctx: BridgeContext): BridgeResult {
        return if (ctx.isCall) {
            BridgeResult.Respond(ok = true, result = JSONObject().put("ok", true))
        } else {
            BridgeResult.NoReply
        }
    }

    /**
     * Returns null for non-object params, a missing key or a whitespace-only value. Example:
     * {"url":"  /a  "} gives "/a".
     */
    private fun readUrl(params: Any?): String? {
        val obj = params as? JSONObject ?: return null
        return obj.optString("url", "").trim().takeIf { it.isNotEmpty() }
    }
}
