/*
 * Checks the bridge calls a page in the web tab makes about the device, its cache, privacy
 * consent, safe-area styling, keyboard events, navigation, the tab bar and the browser. Calls go
 * through WebTabTest's call and are read with ok and error. Their effects are checked on the
 * WebView's shadow, on files, on ShellViewModel state, where the web tab's stack and overrides sit
 * at index 2, and in the Compose UI. Many calls take effect on the UI asynchronously, so tests
 * wait for idle before asserting.
 */
package com.renmetor.bczh.bridge

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.performClick
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.renmetor.bczh.bootstrap.NativeTabScreen
import com.renmetor.bczh.privacy.PrivacyConsentStore
import com.renmetor.bczh.shell.ShellViewModel.WebRuntimeOverrides
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Calls a page makes about the device, its cache, its chrome and navigation. */
class PageBridgeCallsTest : WebTabTest() {
    /**
     * The page the web tab's stack starts with; going back to the stack's root reloads exactly
     * this URL.
     */
    private val me = "https://api.service.example/files/h5/index.html#/webview/me?title=%E6%88%91%E7%9A%84&showBack=0"
    /**
     * A second page that tests push onto the stack.
     */
    private val page = "https://api.service.example/files/h5/page.html"

    /**
     * Builds call params from pairs, for example params("scope" to "all").
     */
    private fun params(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    /** Taps the tab bar item [title]. */
    private fun openTab(title: String) = compose.onNode(textIs(title) and hasClickAction()).performClick()

    @Test
    fun deviceInfoNamesThePlatformAndThisApp() {
        val wv = openWebTab()
        // Each method and its dotted alias must give the same answer.
        for (method in listOf("getDeviceInfo", "device.info")) {
            val info = ok(call(wv, method))
            assertEquals("Android", info.getString("platform"))
            assertEquals(Build.VERSION.RELEASE, info.getString("systemVersion"))
            assertEquals("com.renmetor.bczh", info.getString("packageName"))
            assertEquals("1.0.0", info.getString("appVersion"))
            assertEquals("1", info.getString("appBuild"))
            // Only the presence of deviceToken is checked, not its value.
            assertTrue(info.has("deviceToken"))
        }
    }

    @Test
    fun cacheSizeCountsCacheFilesAndClearCacheEmptiesThemByScope() {
        val wv = openWebTab()
        // A baseline, because the cache may already hold files before the test writes its own.
        val before = ok(call(wv, "getCacheSize")).getLong("bytes")
        // Writes 100 bytes under cache/WebView, 50 at the top of the cache and 10 + 10 in the
        // app_webview data directory.
        val webCache = File(app.cacheDir, "WebView/page").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) }
        val other = File(app.cacheDir, "other").apply { writeBytes(ByteArray(50)) }
        val webViewDir = File(app.applicationInfo.dataDir, "app_webview").apply { mkdirs() }
        File(webViewDir, "js_cache").writeBytes(ByteArray(10))
        File(webViewDir, "prefs").writeBytes(ByteArray(10))

        val size = ok(call(wv, "getCacheSize", params("scope" to "cache")))
        // Scope cache counts all 170 new bytes (100 + 50 + 10 + 10), including the two app_webview
        // files outside cacheDir.
        assertEquals(before + 170, size.getLong("bytes"))
        // recordCount is 1 with scope cache and 2 with scope all.
        assertEquals(1, size.getInt("recordCount"))
        assertEquals(2, ok(call(wv, "cache.size", params("scope" to "all"))).getInt("recordCount"))

        // Without a scope, clearCache uses cache: it clears the WebView's cache and deletes the
        // WebView directory's files but keeps other.
        assertEquals("cache", ok(call(wv, "clearCache")).getString("scope"))
        assertTrue(shadowOf(wv).wasClearCacheCalled())
        assertFalse(webCache.exists())
        assertTrue(other.exists())
        // Scope all also deletes other and empties app_webview.
        assertEquals("all", ok(call(wv, "clearCache", params("scope" to "all"))).getString("scope"))
        assertFalse(other.exists())
        assertEquals(0, webViewDir.list()!!.size)
        // After clearing all, even the files counted in the baseline are gone.
        assertEquals(0L, ok(call(wv, "getCacheSize")).getLong("bytes"))
    }

    @Test
    fun unknownMethodIsAnsweredAndPostGetsNoAnswer() {
        val wv = openWebTab()
        // The error text names the unknown method.
        assertEquals("unknown method: nope.method", error(call(wv, "nope.method")))
        // A message of type post is one-way and gets no answer.
        assertNull(call(wv, "getDeviceInfo", type = "post"))
        // A page of another site, opened in the tab, reaches no native code.
        ok(call(wv, "push", params("url" to "https://example.com/page")))
        // Waits for the other site's page to load before calling from it.
        compose.waitForIdle()
        assertNull(call(wv, "getDeviceInfo"))
    }

    @Test
    fun grantPrivacyConsentRecordsTheConsent() {
        val wv = openWebTab()
        // Clears the privacy_consent preferences so that the agreement checked next must come from
        // this call.
        app.getSharedPreferences("privacy_consent", 0).edit().clear().commit()
        assertTrue(ok(call(wv, "grantPrivacyConsent")).getBoolean("granted"))
        assertTrue(PrivacyConsentStore.hasAgreed(app))
    }

    @Test
    fun safeAreaCallsChangeTheWebTabsChrome() {
        val wv = openWebTab()
        // The page starts with an opaque white background.
        assertEquals(Color.WHITE, shadowOf(wv).backgroundColor)
        // The color is echoed back as given.
        assertEquals("#336699", ok(call(wv, "setSafeAreaColor", params("color" to "#336699"))).getString("color"))
        compose.waitForIdle()
        // The page is made transparent so the tab's colored container shows through.
        assertEquals(Color.TRANSPARENT, shadowOf(wv).backgroundColor)
        assertEquals("top,bottom", ok(call(wv, "setIgnoreSafeArea", params("edges" to "top,bottom"))).getString("edges"))
        // The overrides for the web tab keep both the color and the edges.
        assertEquals(WebRuntimeOverrides("#336699", "top,bottom"), model.webRuntimeOverridesForTab(2))
        // Without edges, the ignored edges are reset to null while the color stays.
        ok(call(wv, "ui.setIgnoreSafeArea"))
        assertEquals(WebRuntimeOverrides("#336699", null), model.webRuntimeOverridesForTab(2))
        // The color none takes the page back to its white background.
        ok(call(wv, "ui.setSafeAreaColor", params("color" to "none")))
        compose.waitForIdle()
        assertEquals(Color.WHITE, shadowOf(wv).backgroundColor)
    }

    @Test
    fun keyboardShowAndHideReachThePageAsEvents() {
        val wv = openWebTab()
        // Shows the web tab so that its WebView receives the window insets.
        openTab("我的")
        // Dispatches IME insets of the given bottom height, visible only when the height is above
        // 0, then waits until the page is sent the named event and returns that script.
        fun keyboard(bottom: Int, event: String): String {
            val ime = WindowInsetsCompat.Type.ime()
            val insets = WindowInsetsCompat.Builder()
                .setInsets(ime, Insets.of(0, 0, 0, bottom)).setVisible(ime, bottom > 0).build()
            ViewCompat.dispatchApplyWindowInsets(activity().window.decorView, insets)
            waitFor { shadowOf(wv).lastEvaluatedJavascript?.contains("event: \"$event\"") == true }
            return shadowOf(wv).lastEvaluatedJavascript
        }
        // An 800 px keyboard reaches the page as visible with height 800; the trailing comma shows
        // that more fields follow in data.
        assertTrue(keyboard(800, "keyboard.show").contains("data: {\"visible\":true,\"height\":800,"))
        assertTrue(keyboard(0, "keyboard.hide").contains("data: {\"visible\":false,\"height\":0,"))
    }

    @Test
    fun pushBackAndRouterCallsMoveTheWebTabsPages() {
        // Opened again in the same process after the activity finished: the page acts on the new shell.
        openWebTab()
        // Closes the first activity before relaunching, so the second shell runs in the same
        // process.
        scenario!!.close()
        val wv = openWebTab()
        openTab("我的")
        // The tab's live stack; each toList() below reads its current state.
        val stack = model.tabStacks[2]
        // A pushed URL is appended to the stack and loaded in the same WebView.
        ok(call(wv, "push", params("url" to page)))
        compose.waitForIdle()
        assertEquals(listOf(me, page), stack.toList())
        assertEquals(page, shadowOf(wv).lastLoadedUrl)

        // A native screen covers the page, with its own back button.
        ok(call(wv, "push", params("screen" to "modcodes")))
        // A native screen goes on the overlay stack and leaves the page stack unchanged.
        assertEquals(NativeTabScreen.MODCODES, model.nativeOverlayStacks[2].single().screen)
        // The overlay brings exactly one back button.
        compose.waitUntil { compose.onAllNodesWithContentDescription("返回").fetchSemanticsNodes().size == 1 }

        // The first back pops only the overlay; the second pops the page and reloads me.
        ok(call(wv, "back"))
        assertFalse(model.hasNativeOverlay(2))
        ok(call(wv, "back"))
        compose.waitForIdle()
        assertEquals(listOf(me), stack.toList())
        assertEquals(me, shadowOf(wv).lastLoadedUrl)

        // Query params other than screen are handed to the screen, as here id=7.
        ok(call(wv, "router.open", params("target" to "app://native?screen=armory&id=7")))
        val entry = model.nativeOverlayStacks[2].single()
        assertEquals(NativeTabScreen.ARMORY, entry.screen)
        assertEquals("7", entry.params!!.getString("id"))
        ok(call(wv, "router.back"))

        // reset replaces the whole stack with one URL and selects the modcodes tab, which is index
        // 1.
        ok(call(wv, "router.reset", params("url" to page, "selectedTabId" to "modcodes")))
        assertEquals(listOf(page), stack.toList())
        assertEquals(1, model.selectedTabIndex.value)

        // Back from a page pushed since, whose left action goes home, goes home.
        val login = "https://api.service.example/files/h5/index.html#/webview/login?leftAction=home"
        ok(call(wv, "push", params("url" to login)))
        compose.waitForIdle()
        ok(call(wv, "back"))
        // The stack is kept as it is and the home tab, index 0, is selected instead.
        assertEquals(listOf(page, login), stack.toList())
        assertEquals(0, model.selectedTabIndex.value)
    }

    @Test
    fun routeChangeRetitlesTheTabAndSetTabsReplacesTheBar() {
        val wv = openWebTab()
        openTab("我的")
        // The title query of the new route becomes the tab's title.
        ok(call(wv, "__routeChanged", params("url" to "https://api.service.example/files/h5/index.html#/webview/detail?title=Detail")))
        waitForText("Detail")

        // One web tab and one native tab; selecting guns puts index 1 in front, and the former
        // modcodes tab disappears.
        val tabs = JSONArray()
            .put(params("id" to "home", "title" to "Home", "url" to page))
            .put(params("id" to "guns", "title" to "Guns", "native" to "armory"))
        ok(call(wv, "setTabs", params("tabs" to tabs, "selectedId" to "guns")))
        waitForText("Guns")
        assertTrue(hasText("Home"))
        assertFalse(hasText("改枪码"))
        assertEquals(1, model.selectedTabIndex.value)
    }

    @Test
    fun openBrowserHandsTheUrlToTheSystem() {
        val wv = openWebTab()
        // The url is echoed and handed to the system as a VIEW intent.
        assertEquals("https://example.com/a", ok(call(wv, "openBrowser", params("url" to "https://example.com/a"))).getString("url"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)
        // A missing url is refused.
        assertEquals("invalid_url", error(call(wv, "openBrowser", params())))
    }
}
