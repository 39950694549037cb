/*
 * Checks, one rule at a time, the pure and file-level logic the shell depends on. Covered are URL
 * query parsing into WebUIConfig, safe-area and colour parsing, appearance resolution, the
 * network-then-cache-then-default bootstrap order, runtime download and install, offline bundle
 * bookkeeping and API response parsing. Most tests call these objects directly with the
 * application context and assert exact values; the bootstrap, first-launch and download tests also
 * go through ApiStandIn over HTTPS. The first-launch test builds ShellViewModel itself and calls
 * startBootstrap, so no activity is involved.
 */
package com.renmetor.bczh.shell

import com.renmetor.bczh.AppTest
import com.renmetor.bczh.bootstrap.AppBootstrap
import com.renmetor.bczh.bootstrap.ConfigSource
import com.renmetor.bczh.bootstrap.NativeTabScreen
import com.renmetor.bczh.bootstrap.RuntimeConfig
import com.renmetor.bczh.bootstrap.RuntimeUpdateType
import com.renmetor.bczh.bootstrap.ShellConfig
import com.renmetor.bczh.bootstrap.WebTabConfig
import com.renmetor.bczh.runtime.resource.OfflineWebBundle
import com.renmetor.bczh.runtime.resource.RuntimeInstallTarget
import com.renmetor.bczh.runtime.resource.RuntimePackageDownloader
import com.renmetor.bczh.web.SafeAreaColorParser
import com.renmetor.bczh.web.SafeAreaColorParser.Result.Custom
import com.renmetor.bczh.web.SafeAreaColorParser.Result.Default
import com.renmetor.bczh.web.SafeAreaIgnore
import com.renmetor.bczh.web.WebAppearanceResolver
import com.renmetor.bczh.web.WebChromeAppearance
import com.renmetor.bczh.web.WebLeftNavAction
import com.renmetor.bczh.web.WebUIConfig
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.api.ApiStandIn

/** The rules the shell's jobs rest on; the API stand-in runs, MainActivity is not started. */
class ShellRulesTest : AppTest() {

    @Test
    fun webUiConfigMergesTheOuterQueryWithTheFragmentQuery() {
        // The outer query comes before '#' and the fragment query after it; the fragment's
        // title=Inner wins, while showBack=1 and hideNav=yes come only from the outer query, where
        // "yes" counts as true.
        val cfg = WebUIConfig.fromUrl("$PAGE?title=Outer&showBack=1&hideNav=yes#/a?title=Inner&hideTab=2&showTab=0")
        assertEquals("Inner", cfg.title)
        assertEquals(true, cfg.showBack)
        assertEquals(WebLeftNavAction.BACK, cfg.leftNavAction)
        assertEquals(true, cfg.hideNav)
        // hideTab=2 is no tri-bool, so the inverted showTab=0 decides.
        assertEquals(true, cfg.hideTab)

        // Here hideTab=0 is a valid value, so it wins over showTab=0; showNav=no reads false, a
        // title of one encoded space becomes null, and showBack=0 leaves no left action.
        val other = WebUIConfig.fromUrl("$PAGE#/a?hideTab=0&showTab=0&showNav=no&title=%20&showBack=0")
        assertEquals(false, other.hideTab)
        assertEquals(false, other.showNav)
        assertNull(other.title)
        assertEquals(WebLeftNavAction.NONE, other.leftNavAction)
        // A showTab value that is not a recognised boolean leaves hideTab unset rather than false.
        assertNull(WebUIConfig.fromUrl("$PAGE#/a?showTab=maybe").hideTab)
    }

    @Test
    fun webUiConfigDecidesTheNavigationBarAndTheTabBar() {
        // leftAction=home gives HOME on the /webview/login route but NONE on /webview, so the
        // route decides whether the key applies.
        val login = WebUIConfig.fromUrl("$PAGE#/webview/login?leftAction=home&hideTab=0&showTab=1")
        assertEquals(WebLeftNavAction.HOME, login.leftNavAction)
        // On the login route the tab bar is hidden even though hideTab=0 and showTab=1 are given.
        assertTrue(login.shouldHideTabBar("$PAGE#/webview/login?hideTab=0", isRoot = true, hasUrlStackEntries = false))
        assertEquals(WebLeftNavAction.NONE, WebUIConfig.fromUrl("$PAGE#/webview?leftAction=home").leftNavAction)

        fun hidesNav(query: String, isRoot: Boolean = true) =
            WebUIConfig.fromUrl("$PAGE#/p?$query").shouldHideEntireNavigationBar(isRoot)
        // Cases, in order: showBack=1 keeps the bar despite hideNav=1; hideNav=1 with a title
        // hides it at the root but not off it; showNav=1 overrides hideNav=1; showBack=0 off the
        // root hides it; a plain title keeps it.
        assertFalse(hidesNav("showBack=1&hideNav=1"))
        assertTrue(hidesNav("hideNav=1&title=T"))
        assertFalse(hidesNav("hideNav=1&title=T", isRoot = false))
        assertFalse(hidesNav("hideNav=1&showNav=1"))
        assertTrue(hidesNav("showBack=0", isRoot = false))
        assertFalse(hidesNav("title=T"))

        fun hidesTab(query: String, isRoot: Boolean, entries: Boolean): Boolean {
            val url = "$PAGE#/p?$query"
            return WebUIConfig.fromUrl(url).shouldHideTabBar(url, isRoot, entries)
        }
        // An explicit hideTab decides in both directions; with no tab key the bar hides only when
        // isRoot and entries are both true.
        assertTrue(hidesTab("hideTab=1", isRoot = false, entries = false))
        assertFalse(hidesTab("hideTab=0", isRoot = true, entries = true))
        assertTrue(hidesTab("title=T", isRoot = true, entries = true))
        assertFalse(hidesTab("title=T", isRoot = true, entries = false))
        assertFalse(hidesTab("title=T", isRoot = false, entries = true))
    }

    @Test
    fun webUiConfigParsesTheSafeAreaKeys() {
        fun ignore(query: String) = WebUIConfig.fromUrl("$PAGE?$query").ignoreSafeArea
        val none = SafeAreaIgnore.none()
        val all = SafeAreaIgnore.all()
        // useSafeArea and respectSafeArea outrank safeArea=0, and useSafeArea=0 outranks
        // respectSafeArea=1.
        assertEquals(none, ignore("useSafeArea=1&safeArea=0"))
        assertEquals(none, ignore("respectSafeArea=yes&safeArea=0"))
        assertEquals(all, ignore("useSafeArea=0&respectSafeArea=1&safeArea=0"))
        // safeArea=0 outranks ignoreSafeArea=none; alone, ignoreSafeArea=NO is matched
        // case-insensitively and ignores nothing.
        assertEquals(all, ignore("safeArea=0&ignoreSafeArea=none"))
        assertEquals(none, ignore("ignoreSafeArea=NO"))
        // Tokens combine: "top,h" is top plus both horizontal edges, and "v" is top and bottom.
        assertEquals(SafeAreaIgnore(top = true, bottom = false, leading = true, trailing = true), ignore("ignoreSafeArea=top,h"))
        assertEquals(SafeAreaIgnore(top = true, bottom = true, leading = false, trailing = false), ignore("ignoreSafeArea=v"))
        // With both keys present, noInset=bottom is used and noSafeArea=top is not.
        assertEquals(SafeAreaIgnore(top = false, bottom = true, leading = false, trailing = false), ignore("noInset=bottom&noSafeArea=top"))
        // An unknown token yields all four edges false, while a list of empty tokens falls back to
        // webDefault, the same as no key at all.
        assertEquals(SafeAreaIgnore(top = false, bottom = false, leading = false, trailing = false), ignore("ignoreSafeArea=foo"))
        assertEquals(SafeAreaIgnore.webDefault(), ignore("ignoreSafeArea=,,"))
        assertEquals(SafeAreaIgnore.webDefault(), ignore("title=T"))
    }

    @Test
    fun safeAreaColoursParseHexAndResetTokens() {
        // Three digits are doubled with alpha FF; four digits are read as RGBA, so "AbCd" becomes
        // alpha DD in front of AABBCC.
        assertEquals(Custom(0xFFAABBCC.toInt()), SafeAreaColorParser.parse("#abc"))
        assertEquals(Custom(0xDDAABBCC.toInt()), SafeAreaColorParser.parse("AbCd"))
        // Surrounding spaces are trimmed and '#' is optional; eight digits are taken as ARGB as
        // written.
        assertEquals(Custom(0xFF336699.toInt()), SafeAreaColorParser.parse(" 336699 "))
        assertEquals(Custom(0x80336699.toInt()), SafeAreaColorParser.parse("#80336699"))
        // Missing, empty, reset words (trimmed, any case), a lone '#', five digits, non-hex digits
        // and colour names all give Default.
        listOf(null, "", " Transparent ", "none", "clear", "#", "#12345", "#ggg", "red").forEach {
            assertEquals(it, Default, SafeAreaColorParser.parse(it))
        }
    }

    @Test
    fun appearanceTakesTheRuntimeColourAndEdgesOverTheUrl() {
        val url = "$PAGE?bgColor=%23336699&ignoreSafeArea=top"
        val top = SafeAreaIgnore(top = true, bottom = false, leading = false, trailing = false)
        val white = SafeAreaColorParser.defaultContainerArgb()
        // With no runtime values the URL's bgColor and ignoreSafeArea decide; the middle field is
        // true in each case below where a custom colour was parsed.
        assertEquals(WebChromeAppearance(0xFF336699.toInt(), true, top), WebAppearanceResolver.resolve(url, null, null))
        // A runtime colour replaces the URL's, while runtime edges of only commas fall back to the
        // URL's top.
        assertEquals(WebChromeAppearance(0xFF000000.toInt(), true, top), WebAppearanceResolver.resolve(url, "#000", ",,"))
        // An unparseable runtime colour gives the default container colour rather than the URL's
        // colour, and runtime "all" replaces the URL's edges.
        assertEquals(
            WebChromeAppearance(white, false, SafeAreaIgnore.all()),
            WebAppearanceResolver.resolve(url, "bogus", "all"),
        )
        assertEquals(
            WebChromeAppearance(white, false, SafeAreaIgnore.webDefault()),
            WebAppearanceResolver.resolve("$PAGE?bgColor=none", null, null),
        )
    }

    @Test
    fun bootstrapSourcesGoNetworkThenCacheThenDefault() {
        fun resolve(online: Boolean = true) = AppBootstrap.fetchResolvedShellOffline(
            app, AppBootstrap.firstLaunchClient, AppBootstrap.TAB_BAR_CONFIG_URL,
            AppBootstrap.TAB_BAR_APP_ID, AppBootstrap.TAB_BAR_ENV, online,
        )
        ApiStandIn.failing = true
        // With the API failing and no cache yet, the built-in default tab mode is returned.
        val default = resolve()
        assertEquals(ConfigSource.DEFAULT, default.source)
        assertEquals(AppBootstrap.defaultShellTabMode(), default.config)

        ApiStandIn.failing = false
        // A hot runtime with only a URL is added to the data file's config, so version and md5
        // parse as null.
        ApiStandIn.tabBarConfig = JSONObject(File(ApiStandIn.DATA_DIR, "tab-bar-config.json").readText()).apply {
            getJSONObject("data").put("runtime", JSONObject().put("updateType", "hot").put("url", "$FILES/bundle.zip"))
        }.toString()
        val network = resolve()
        assertEquals(ConfigSource.NETWORK, network.source)
        assertEquals(listOf("军械库", "改枪码", "我的"), network.config.tabs!!.map { it.title })
        assertEquals(RuntimeConfig(RuntimeUpdateType.HOT, "$FILES/bundle.zip", null, null), network.runtime)

        ApiStandIn.failing = true
        // The successful fetch above cached its config, which is returned when the API fails
        // again.
        val cached = resolve()
        assertEquals(ConfigSource.CACHE, cached.source)
        assertEquals(network.config, cached.config)
        // Offline with a cached runtime but no bundle installed: the built-in offline page.
        assertEquals(OfflineWebBundle.builtinOfflineShell(), resolve(online = false).config)
    }

    @Test
    fun firstLaunchWithAMissingConfigIsBlockedAsConfigMissing() {
        ApiStandIn.tabBarConfig = """{"code":404,"message":"not found"}"""
        // ShellViewModel is built directly, so only startBootstrap's state changes are observed.
        val model = ShellViewModel(app).apply { startBootstrap() }
        waitFor { model.bootstrap.value != ShellBootstrapState.Loading }
        // A 404 body on first launch blocks with a config-missing title, and the message ends with
        // the server message and its code.
        assertEquals(
            ShellBootstrapState.AwaitingFirstLaunchNetwork("配置不存在", "未获取到应用配置，请稍后重试。\nnot found (code=404)"),
            model.bootstrap.value,
        )
    }

    @Test
    fun runtimeDownloadChecksTheMd5AndFailsOnHttpErrors() {
        // Every install uses a FORCE config with version "2.0", targets CURRENT and ignores
        // progress.
        fun install(url: String, md5: String?) = RuntimePackageDownloader.downloadAndInstall(
            app, RuntimeConfig(RuntimeUpdateType.FORCE, url, "2.0", md5), RuntimeInstallTarget.CURRENT,
        ) { _, _ -> }
        // Thirty-two zeros cannot match the served bundle, so the install fails with
        // "checksum_mismatch"; a missing file fails with its HTTP status even without an md5.
        assertEquals("checksum_mismatch", install("$FILES/bundle.zip", "0".repeat(32)).exceptionOrNull()?.message)
        assertEquals("HTTP 404", install("$FILES/missing.zip", null).exceptionOrNull()?.message)
        // Neither failure leaves a current bundle or the temporary zip behind.
        assertFalse(OfflineWebBundle.hasCurrentBundle(app))
        assertFalse(OfflineWebBundle.tempZipFile(app).exists())

        // The upper-cased checksum is accepted, so the comparison ignores case, and the stored
        // meta keeps the md5 exactly as passed.
        assertTrue(install("$FILES/bundle.zip", MD5.uppercase()).isSuccess)
        assertTrue(OfflineWebBundle.hasCurrentBundle(app))
        assertEquals(OfflineWebBundle.RuntimeMeta("2.0", MD5.uppercase()), OfflineWebBundle.readLocalMeta(app))
    }

    @Test
    fun offlineBundleDecidesUpdatesPromotesPendingAndRewritesUrls() {
        // With nothing installed an update is needed; once "1.0"/"abc" is installed, the same pair
        // or a blank md5 needs none, while a changed version, a changed md5, or a null version
        // with an empty md5 does.
        assertTrue(OfflineWebBundle.needsUpdate(app, "1.0", "abc"))
        OfflineWebBundle.installExtractedToCurrent(app, staged("index.html"), "1.0", "abc")
        assertFalse(OfflineWebBundle.needsUpdate(app, "1.0", "abc"))
        assertFalse(OfflineWebBundle.needsUpdate(app, "1.0", " "))
        assertTrue(OfflineWebBundle.needsUpdate(app, "1.1", "abc"))
        assertTrue(OfflineWebBundle.needsUpdate(app, "1.0", "abd"))
        assertTrue(OfflineWebBundle.needsUpdate(app, null, ""))

        val pending = OfflineWebBundle.pendingDir(app).apply { mkdirs() }
        File(pending, "readme.txt").writeText("x")
        // A pending directory without an index.html is not promoted and is left where it is.
        assertFalse(OfflineWebBundle.applyPendingOnColdStart(app))
        assertTrue(File(pending, "readme.txt").exists())
        File(pending, "app").mkdirs()
        File(pending, "app/index.html").writeText("<html></html>")
        // An index.html one folder down is enough for promotion, after which pending is empty.
        assertTrue(OfflineWebBundle.applyPendingOnColdStart(app))
        assertTrue(File(OfflineWebBundle.currentDir(app), "app/index.html").isFile)
        assertFalse(OfflineWebBundle.hasPendingBundle(app))

        val local = "file:///data/h5_runtime/current/index.html"
        // Input is trimmed, the remote origin, path and query are dropped, and the remote fragment
        // replaces the local base's fragment.
        assertEquals("$local#/me?t=1", OfflineWebBundle.rewriteToLocal(" https://h/a/index.html?q=1#/me?t=1 ", "$local#/old"))
        assertEquals(local, OfflineWebBundle.rewriteToLocal("https://h/a/index.html?q=1", local))
        // A blank URL gives an empty string, not the local base.
        assertEquals("", OfflineWebBundle.rewriteToLocal("  ", local))
    }

    @Test
    fun apiResponsesGiveRuntimeAndShellConfigs() {
        val nested = JSONObject(
            """{"data":{"runtime":{"updateType":"force"},
               "config":{"runtime":{"downloadUrl":" u ","update_type":"HOT","checksum":"c","version":" "}}}}""",
        )
        // data.runtime has no URL, so the result comes from data.config.runtime, read through the
        // keys downloadUrl, update_type and checksum, with the URL trimmed and the blank version
        // turned into null.
        assertEquals(RuntimeConfig(RuntimeUpdateType.HOT, "u", null, "c"), RuntimeConfig.fromApiResponse(nested))
        assertTrue(RuntimeConfig.hasRuntimeInApiResponse(nested))
        // An unknown updateType still parses, as NONE, and is not enabled.
        val later = RuntimeConfig.fromApiResponse(JSONObject("""{"data":{"runtime":{"url":"u","updateType":"later"}}}"""))
        assertEquals(RuntimeUpdateType.NONE, later!!.updateType)
        assertFalse(later.isEnabled)
        // A null data.runtime or a runtime outside data counts as absent.
        listOf("""{"data":{"runtime":null}}""", """{"runtime":{"url":"u"}}""").forEach {
            assertFalse(it, RuntimeConfig.hasRuntimeInApiResponse(JSONObject(it)))
            assertNull(it, RuntimeConfig.fromApiResponse(JSONObject(it)))
        }

        val web = """{"useTabBar":false,"singleURL":" s "}"""
        // A false ok, a non-200 code, a blank singleURL or an empty config all give null.
        listOf(
            """{"ok":false,"data":{"config":$web}}""",
            """{"code":500,"data":{"config":$web}}""",
            """{"data":{"config":{"useTabBar":false,"singleURL":" "}}}""",
            """{"data":{"config":{}}}""",
        ).forEach { assertNull(it, ShellConfig.fromApiResponse(JSONObject(it))) }
        // tabConfig is accepted in place of config, and singleURL is trimmed.
        assertEquals(
            ShellConfig(false, null, "s", null),
            ShellConfig.fromApiResponse(JSONObject("""{"ok":true,"data":{"tabConfig":$web}}""")),
        )
        // When both are present, config wins over tabConfig.
        assertEquals(
            ShellConfig(false, null, "a", null),
            ShellConfig.fromApiResponse(JSONObject("""{"data":{"config":{"useTabBar":false,"singleURL":"a"},"tabConfig":$web}}""")),
        )
        // Fields may also sit at the top level; selectedTabId is trimmed, a native " Weapons "
        // maps to ARMORY with an empty url, a tab with a blank url is dropped, a blank title
        // becomes null, and useTabBar defaults to true.
        val flat = ShellConfig.fromApiResponse(
            JSONObject("""{"code":200,"selectedTabId":" x ","tabs":[{"native":" Weapons "},{"url":" "},{"id":"x","url":"https://x","title":" "}]}"""),
        )
        assertEquals(
            ShellConfig(
                true,
                listOf(WebTabConfig(null, null, null, "", NativeTabScreen.ARMORY), WebTabConfig("x", null, null, "https://x")),
                null,
                "x",
            ),
            flat,
        )
    }

    /**
     * Each named file is written with HTML content under cacheDir/staged, creating its parent
     * folders.
     */
    private fun staged(vararg files: String) = File(app.cacheDir, "staged").apply {
        files.forEach { File(this, it).apply { parentFile!!.mkdirs() }.writeText("<html></html>") }
    }

    private companion object {
        const val PAGE = "https://h/index.html"
        const val FILES = "https://api.service.example/files"
        /**
         * The download test's success with this value upper-cased shows it matches
         * files/bundle.zip.
         */
        const val MD5 = "a900bf1722fd11176246ea37f9c5945e"
    }
}
