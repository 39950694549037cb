/*
 * Turns a page URL into WebView chrome settings: fromUrl merges the real query string with any
 * query found after '?' inside the '#' fragment, then reads tri-state flags, safe-area edges and a
 * background colour from that merged map. Fragment pairs are written after the real query, so a
 * fragment value overwrites a same-named query value. The built config is then asked, per page,
 * whether to show back, hide the whole navigation bar or hide the tab bar, using the caller's
 * isRoot and URL-stack state. Route checks look only at the fragment path, never at the real path.
 */
package com.renmetor.bczh.web

import android.net.Uri

/**
 * 由 URL 查询参数及 `#` 片段内的查询参数解析出的 WebView 界面配置。
 */
data class WebUIConfig(
    val title: String?,
    val showBack: Boolean?,
    val leftNavAction: WebLeftNavAction,
    val hideNav: Boolean?,
    val showNav: Boolean?,
    val hideTab: Boolean?,
    /** 由 `ignoreSafeArea` / `useSafeArea` / `safeArea` 解析；默认 webDefault。 */
    val ignoreSafeArea: SafeAreaIgnore,
    /** `bgColor=` 解析后的 ARGB；未写或解析为默认时为 null。 */
    val bgColorArgb: Int?,
) {
    /**
     * In configs built by fromUrl this is true only when showBack=true, or when leftAction=home on
     * the login route.
     */
    val showsLeftNavButton: Boolean
        get() = leftNavAction != WebLeftNavAction.NONE

    /**
     * Checks run in priority order: a left button, an effective back button or showNav=true keeps
     * the bar; then hideNav=true hides it; with no flags a blank title hides it. Example: a root
     * page with no params has no back button and a null title, so the bar is hidden.
     */
    fun shouldHideEntireNavigationBar(isRoot: Boolean): Boolean {
        if (showsLeftNavButton) return false
        if (effectiveShowBack(isRoot)) return false
        if (showNav == true) return false
        if (hideNav == true) return true
        return title.isNullOrBlank()
    }

    /**
     * An explicit showBack wins; when it is absent, only non-root pages show back.
     */
    fun effectiveShowBack(isRoot: Boolean): Boolean =
        when (showBack) {
            true -> true
            false -> false
            null -> !isRoot
        }

    /**
     * P0：登录页隐藏底部 Tab；
     * P1：根路由且有 URL 栈时隐藏；
     * P2：`/webview`、`/webview/me` 根路由默认显示 Tab（除非显式 hideTab=true）。
     * 显式 `hideTab` 优先于 P1、P2 规则。
     */
    fun shouldHideTabBar(url: String, isRoot: Boolean, hasUrlStackEntries: Boolean): Boolean {
        // The login route is checked first, so even hideTab=false cannot show tabs there.
        if (isWebviewLoginRoute(url)) return true
        if (hideTab == true) return true
        if (hideTab == false) return false
        // Reached only when hideTab was absent or unrecognised, because both explicit values have
        // already returned.
        if (isRoot && hasUrlStackEntries) return true
        if (isRoot && isWebviewTabRootRoute(url)) {
            // P2 默认显示，留作文档化分支
        }
        return false
    }

    companion object {
        fun fromUrl(url: String): WebUIConfig {
            val params = mergeQueryParams(url)
            val showBack = parseTriBool(params, "showBack")
            val hideNav = parseTriBool(params, "hideNav")
            val showNav = parseTriBool(params, "showNav")
            // leftAction=home gives HOME only on the login route; elsewhere, and for any other
            // value, the button is BACK if showBack=true, else NONE. Example:
            // '#/home?leftAction=home' with no showBack gives NONE.
            val leftAction =
                when (params["leftAction"]?.trim()?.lowercase()) {
                    "home" -> if (isWebviewLoginRoute(url)) WebLeftNavAction.HOME else
                        if (showBack == true) WebLeftNavAction.BACK else WebLeftNavAction.NONE
                    else ->
                        if (showBack == true) WebLeftNavAction.BACK else WebLeftNavAction.NONE
                }
            // Whitespace-only titles become null, which shouldHideEntireNavigationBar treats as
            // having no title.
            val title = params["title"]?.trim()?.takeIf { it.isNotEmpty() }
            val hideTab = parseHideTab(params)
            val ignoreSafeArea = parseIgnoreSafeArea(params)
            val bgColorArgb = parseBgColorArgb(params)
            return WebUIConfig(
                title = title,
                showBack = showBack,
                leftNavAction = leftAction,
                hideNav = hideNav,
                showNav = showNav,
                hideTab = hideTab,
                ignoreSafeArea = ignoreSafeArea,
                bgColorArgb = bgColorArgb,
            )
        }

        /**
         * Compares the normalized fragment path, so '#webview/login' also matches, but
         * '#/webview/login/' does not.
         */
        fun isWebviewLoginRoute(url: String): Boolean = hashPathname(url) == "/webview/login"

        fun isWebviewTabRootRoute(url: String): Boolean {
            // Only the two tab roots qualify; an explicit hideTab=true disqualifies them, and
            // showTab is not consulted here.
            val path = hashPathname(url) ?: return false
            if (path != "/webview" && path != "/webview/me") return false
            val params = mergeQueryParams(url)
            return parseTriBool(params, "hideTab") != true
        }

        private fun hashPathname(url: String): String? {
            val fragment = extractHashFragment(url) ?: return null
            // The fragment query is dropped and a missing leading slash added, e.g.
            // '#webview/me?a=1' becomes '/webview/me'.
            val path = fragment.substringBefore('?').trim()
            if (path.isEmpty()) return null
            return if (path.startsWith("/")) path else "/$path"
        }

        /** 取 `#` 之后的完整片段（含查询参数），去首尾空白后为空则返回 null。 */
        private fun extractHashFragment(url: String): String? {
            val idx = url.indexOf('#')
            if (idx < 0) return null
            val fragment = url.substring(idx + 1).trim()
            return fragment.ifEmpty { null }
        }

        /**
         * hideTab takes precedence; otherwise showTab is inverted, so showTab=0 hides tabs and an
         * unrecognised value leaves null.
         */
        private fun parseHideTab(merged: Map<String, String>): Boolean? {
            val hideTab = parseTriBool(merged, "hideTab")
            if (hideTab != null) return hideTab
            val showTab = parseTriBool(merged, "showTab")
            return when (showTab) {
                false -> true
                true -> false
                null -> null
            }
        }

        /**
         * 解析 `ignoreSafeArea` / `noInset` / `noSafeArea` / `useSafeArea` / `respectSafeArea` / `safeArea`。
         *
         * 布尔快捷键：
         * - `useSafeArea=1`（未写时看 `respectSafeArea=1`）/ `safeArea=1` → [SafeAreaIgnore.none]（完全应用）
         * - `safeArea=0` → [SafeAreaIgnore.all]（完全忽略）
         *
         * 字符串快捷键（`ignoreSafeArea`）：见 [parseIgnoreSafeAreaEdges]，未识别返回 webDefault（不抛错）。
         */
        private fun parseIgnoreSafeArea(merged: Map<String, String>): SafeAreaIgnore {
            // respectSafeArea is read only when useSafeArea is absent or unrecognised; only a true
            // result returns here, so useSafeArea=0 falls through to the later keys.
            if ((parseTriBool(merged, "useSafeArea") ?: parseTriBool(merged, "respectSafeArea")) == true) {
                return SafeAreaIgnore.none()
            }
            parseTriBool(merged, "safeArea")?.let {
                if (it) return SafeAreaIgnore.none()
                return SafeAreaIgnore.all()
            }

            // Precedence is ignoreSafeArea, then noInset, then noSafeArea; a present but blank
            // value still wins and ends as webDefault.
            val raw =
                merged["ignoreSafeArea"]
                    ?: merged["noInset"]
                    ?: merged["noSafeArea"]
            return parseIgnoreSafeAreaEdges(raw) ?: SafeAreaIgnore.webDefault()
        }

        /**
         * 把 `ignoreSafeArea` 字符串值解析成 [SafeAreaIgnore]。
         *
         * 支持：
         * - `0` / `no` / `none` / `false` → [SafeAreaIgnore.none]
         * - `1` / `all` / `yes` / `true` → [SafeAreaIgnore.all]
         * - 逗号分隔：`top`、`bottom`、`leading` / `left`、`trailing` / `right`、`horizontal` / `h`、`vertical` / `v`
         */
        fun parseIgnoreSafeAreaEdges(raw: String?): SafeAreaIgnore? {
            if (raw.isNullOrBlank()) return null
            return when (raw.trim().lowercase()) {
                "0", "no", "none", "false" -> SafeAreaIgnore.none()
                "1", "all", "yes", "true" -> SafeAreaIgnore.all()
                else -> {
                    // Unknown tokens are ignored, so 'h,top' sets top, leading and trailing, while
                    // 'foo' alone builds a value with every edge false rather than returning null.
                    val tokens =
                        raw.split(",")
                            .map { it.trim().lowercase() }
                            .filter { it.isNotEmpty() }
                            .toSet()
                    if (tokens.isEmpty()) return null
                    var top = false
                    var bottom = false
                    var leading = false
                    var trailing = false
                    for (token in tokens) {
                        when (token) {
                            "top" -> top = true
                            "bottom" -> bottom = true
                            "left", "leading" -> leading = true
                            "right", "trailing" -> trailing = true
                            "h", "horizontal" -> {
                                leading = true
                                trailing = true
                            }
                            "v", "vertical" -> {
                                top = true
                                bottom = true
                            }
                        }
                    }
                    SafeAreaIgnore(top, bottom, leading, trailing)
                }
            }
        }

        private fun parseBgColorArgb(merged: Map<String, String>): Int? {
            // A colour the parser reports as Default is stored as null, the same as an absent key.
            val raw = merged["bgColor"] ?: return null
            return when (val result = SafeAreaColorParser.parse(raw)) {
                is SafeAreaColorParser.Result.Custom -> result.argb
                is SafeAreaColorParser.Result.Default -> null
            }
        }

        /**
         * Uri supplies real query parameters only for hierarchical URIs; the fragment query is
         * split by hand because Uri does not parse a query inside '#'.
         */
        private fun mergeQueryParams(raw: String): Map<String, String> {
            val uri = Uri.parse(raw.trim())
            val map = mutableMapOf<String, String>()
            if (uri.isHierarchical) {
                for (name in uri.queryParameterNames) {
                    uri.getQueryParameter(name)?.let { map[name] = it }
                }
            }
            // When Uri reports no fragment, the raw string is searched for '#' directly.
            val fragment = uri.encodedFragment ?: return mapFragmentOnly(raw, map)
            // Each name and value is decoded after the split, so an encoded '&' or '=' stays in it.
            val q = fragment.indexOf('?')
            if (q < 0) return map
            fragment.substring(q + 1).split("&").forEach { pair ->
                if (pair.isEmpty()) return@forEach
                val eq = pair.indexOf('=')
                // eq > 0 requires a non-empty name, so '=x' or 'flag' is stored whole as a name
                // with an empty value, which parseTriBool maps to null.
                if (eq > 0) {
                    map[Uri.decode(pair.substring(0, eq))] = Uri.decode(pair.substring(eq + 1))
                } else {
                    map[Uri.decode(pair)] = ""
                }
            }
            return map
        }

        /**
         * Same split-and-decode as the main path, applied to the text after the first '#'.
         */
        private fun mapFragmentOnly(raw: String, map: MutableMap<String, String>): Map<String, String> {
            val idx = raw.indexOf('#')
            if (idx < 0) return map
            mergeFragmentQuery(raw.substring(idx + 1), map)
            return map
        }

        private fun mergeFragmentQuery(fragment: String, map: MutableMap<String, String>) {
            val trimmed = fragment.trim()
            val q = trimmed.indexOf('?')
            if (q < 0) return
            trimmed.substring(q + 1).split("&").forEach { pair ->
                if (pair.isEmpty()) return@forEach
                val eq = pair.indexOf('=')
                if (eq > 0) {
                    map[Uri.decode(pair.substring(0, eq))] = Uri.decode(pair.substring(eq + 1))
                } else {
                    map[Uri.decode(pair)] = ""
                }
            }
        }

        /**
         * Null means absent or unrecognised, letting callers tell 'not set' from an explicit
         * false; matching ignores case and surrounding spaces.
         */
        private fun parseTriBool(params: Map<String, String>, key: String): Boolean? {
            val raw = params[key] ?: return null
            return when (raw.trim().lowercase()) {
                "1", "yes", "true" -> true
                "0", "no", "false" -> false
                else -> null
            }
        }
    }
}
