/*
 * Plays the app shell's user-facing jobs end to end under Robolectric: consent, bootstrap, tab
 * bar, runtime bundles and web pages. Each test first sets ApiStandIn's state (a replacement
 * config body, the failing flag, or a stopped server). It then launches MainActivity and polls for
 * the outcome with waitFor on Compose semantics, ShellViewModel state and Robolectric shadows of
 * the WebViews and the application. The tab-bar helpers recognise the bar by the "军械库" icon's
 * content description, and a tab counts as selected when a selectable node with its title is
 * selected. relaunch imitates a cold start, so anything that survives it must come from storage.
 */
package com.renmetor.bczh.shell

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.renmetor.bczh.AppTest
import com.renmetor.bczh.R
import com.renmetor.bczh.bootstrap.AppBootstrap
import com.renmetor.bczh.bootstrap.TabBarConfigCache
import com.renmetor.bczh.privacy.PrivacyConsentStore
import com.renmetor.bczh.runtime.AppRuntime
import com.renmetor.bczh.runtime.resource.OfflineWebBundle
import com.renmetor.bczh.web.OfflinePageBridge
import com.renmetor.bczh.web.OfflinePageUrls
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.api.ApiStandIn

/** The app shell's jobs, played through MainActivity against the API stand-in. */
class ShellJobsTest : AppTest() {
    @Test
    fun startShowsTheSplashWhileTheConfigLoads() {
        ApiStandIn.stop()
        // A server that takes the connection and never answers keeps the config request pending.
        val accepted = AtomicReference<Socket>()
        ServerSocket(443, 50, InetAddress.getByName("127.0.0.1")).use { silent ->
            thread { runCatching { accepted.set(silent.accept()) } }
            launch()
            // Once the connection is accepted, the config request is in flight and can never
            // complete, so every state read below is the state held while the config is pending.
            waitFor { accepted.get() != null }
            assertEquals(ShellBootstrapState.Loading, model().bootstrap.value)
            assertEquals(RuntimeDownloadState.Hidden, model().runtimeDownload.value)
            assertFalse(hasText("军械库"))
            assertTrue(webViews().isEmpty())
            // Closing the held connection ends the pending request before the listening socket is
            // closed by use.
            accepted.get().close()
        }
    }

    @Test
    fun privacyConsentGatesTheAppOpensTheTermsAndIsRemembered() {
        // With agreed = false the consent dialog is shown, and nothing should reach the API until
        // the user agrees.
        launch(agreed = false)
        waitForText("服务协议与隐私政策")
        // Declining only shows a notice; dismissing that notice returns to the same consent dialog
        // instead of letting the user in.
        click("不同意")
        waitForText("温馨提示")
        click("知道了")
        waitFor { !hasText("温馨提示") }
        assertTrue(hasText("服务协议与隐私政策"))

        // performScrollTo is needed because the link text may lie outside the dialog's visible
        // area; each link must start one ACTION_VIEW intent with the legal page URL.
        compose.onNodeWithText("《用户协议》").performScrollTo().performClick()
        assertBrowserOpened("https://static.example/legal/user-agreement.html")
        compose.onNodeWithText("《隐私政策》").performScrollTo().performClick()
        assertBrowserOpened("https://static.example/legal/privacy.html")
        // Zero config requests while the dialog is up shows that bootstrap waits for consent.
        assertEquals(0, ApiStandIn.requests(CONFIG))

        click("同意并继续")
        waitFor { tabBarShown() }
        assertTrue(PrivacyConsentStore.hasAgreed(app))
        assertFalse(hasText("服务协议与隐私政策"))

        // relaunch also passes agreed = false, so the missing dialog after it proves the agreement
        // was read back from PrivacyConsentStore.
        relaunch()
        waitFor { tabBarShown() }
        assertFalse(hasText("服务协议与隐私政策"))
    }

    @Test
    fun bootstrapTakesTheApiConfigAndFallsBackToItsCache() {
        // Only selectedTabId changes, from armory to modcodes, so the selected tab below must
        // follow the config rather than a built-in default.
        ApiStandIn.tabBarConfig =
            defaultConfig().replace("\"selectedTabId\": \"armory\"", "\"selectedTabId\": \"modcodes\"")
        launch()
        waitFor { tabBarShown() }
        listOf("军械库", "改枪码", "我的").forEach { assertTrue(it, tabIcon(it)) }
        assertTrue(tabSelected("改枪码"))

        // From here on every API request gets HTTP 500.
        ApiStandIn.failing = true
        relaunch()
        waitFor { tabBarShown() }
        // One request per launch: the second launch reached the API, failed, and still restored
        // the tabs and the "改枪码" selection from the config cached by the first.
        assertEquals(2, ApiStandIn.requests(CONFIG))
        assertTrue(tabIcon("我的"))
        assertTrue(tabSelected("改枪码"))
    }

    @Test
    fun firstLaunchWithoutTheApiShowsTheNetworkGateAndItsRetryGetsIn() {
        ApiStandIn.stop()
        launch()
        // The gate page carries its title URL-encoded in the query, so the expected prefix is
        // encoded the same way, with UTF-8.
        val title = URLEncoder.encode(app.getString(R.string.bootstrap_network_required_title), "UTF-8")
        waitFor { webViews().any { loaded(it).startsWith("${OfflinePageUrls.ASSET_URL}?title=$title&message=") } }
        val gate = webViews().single()

        // The server is restarted before the retry so that the retried config fetch succeeds;
        // start() also clears the request log.
        ApiStandIn.start()
        (shadowOf(gate).getJavascriptInterface("OfflinePageHost") as OfflinePageBridge).retry()
        waitFor { tabBarShown() }
        // Exactly one config request since the restart means the retry fetched the config once.
        assertEquals(1, ApiStandIn.requests(CONFIG))
    }

    @Test
    fun singlePageConfigShowsOneWebPageWithoutTheTabBar() {
        val url = "$H5#/x?title=Single"
        // useTabBar false with a singleURL takes the single-page path; the title query value
        // "Single" is expected to appear as on-screen text.
        ApiStandIn.tabBarConfig = """{"code":200,"data":{"config":{"useTabBar":false,"singleURL":"$url"}}}"""
        launch()
        waitForText("Single")
        assertEquals(url, loaded(webViews().single()))
        assertFalse(tabBarShown())
    }

    @Test
    fun forceRuntimeShowsTheDownloadOverlayAndItsRetryInstallsTheBundle() {
        // The active network is given the internet capability so the app treats itself as online
        // and tries the FORCE download.
        goOnline()
        // An earlier launch cached a config with a FORCE runtime; now the API fails.
        TabBarConfigCache.save(app, AppBootstrap.TAB_BAR_APP_ID, AppBootstrap.TAB_BAR_ENV, runtimeConfig("force"))
        // The config fetch fails and falls back to the cache saved above, and the bundle download
        // fails too, so the overlay shows "HTTP 500".
        ApiStandIn.failing = true
        launch()
        waitForText("离线资源下载失败：HTTP 500")
        // While the forced download has not succeeded, bootstrap stays Loading instead of reaching
        // the tabs.
        assertTrue(model().bootstrap.value is ShellBootstrapState.Loading)

        ApiStandIn.failing = false
        click("重试")
        waitFor { tabBarShown() }
        // Two bundle requests: the failed one and the retry.
        assertEquals(2, ApiStandIn.requests(BUNDLE))
        assertTrue(OfflineWebBundle.hasCurrentBundle(app))
        val me = loaded(webViews().single())
        // The "me" page is now loaded from the installed bundle's current directory, with its
        // route kept in the fragment.
        assertTrue(me, me.startsWith("file://") && me.contains("/h5_runtime/current/index.html#/webview/me?"))
    }

    @Test
    fun hotRuntimeInstallsIntoPendingAndTheNextColdStartPromotesIt() {
        ApiStandIn.tabBarConfig = runtimeConfig("hot")
        launch()
        waitFor { tabBarShown() }
        // A HOT runtime does not block the first start: the page still loads from the remote H5
        // URL while the bundle installs in the background.
        assertTrue(loaded(webViews().single()).startsWith(H5))
        // The log line is the only sign that the pending install finished, so the bundle checks
        // wait for it.
        waitFor { ShadowLog.getLogsForTag("ShellViewModel").any { it.msg == "hot runtime pending ready" } }
        assertTrue(OfflineWebBundle.hasPendingBundle(app))
        assertFalse(OfflineWebBundle.hasCurrentBundle(app))

        relaunch()
        waitFor { tabBarShown() }
        assertTrue(OfflineWebBundle.hasCurrentBundle(app))
        assertFalse(OfflineWebBundle.hasPendingBundle(app))
        // The count covers both launches, so the promoting start installed the pending bundle
        // without downloading it again.
        assertEquals(1, ApiStandIn.requests(BUNDLE))
        // The start that promotes the bundle loads it.
        val me = loaded(webViews().single())
        assertTrue(me, me.startsWith("file://") && me.contains("/h5_runtime/current/index.html#/webview/me?"))
    }

    @Test
    fun tabBarSwitchesPagesAndANativeOverlayHidesIt() {
        launch()
        waitFor { tabBarShown() }
        // The subtitle is looked up in the unmerged tree and is not displayed until the "改枪码" tab
        // is shown.
        val subtitle = compose.onNodeWithText("一键复制 · 主播推荐", useUnmergedTree = true)
        assertFalse(subtitle.isDisplayed())
        clickTab("改枪码")
        waitFor { subtitle.isDisplayed() }
        assertTrue(tabSelected("改枪码"))

        clickTab("我的")
        waitFor { tabSelected("我的") }
        val me = webViews().single()
        // A router.open call from the web page asks for the native modcodes screen; the reply sent
        // back to the page must contain true, and the native overlay hides the tab bar.
        call(me, "router.open", JSONObject().put("screen", "modcodes"))
        assertTrue(answer(me).contains(", true, "))
        waitFor { !tabBarShown() }
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor { tabBarShown() }
        // After the overlay's back button, the model must also report no native overlay, not just
        // a visible tab bar.
        assertFalse(model().hasNativeOverlay(2))
    }

    @Test
    fun webTabFollowsItsUrlPopsPagesBeforeHistoryAndShowsTheOfflinePage() {
        // showBack=1 shows a back button, hideTab=1 hides the tab bar, and %23336699 is "#336699"
        // URL-encoded.
        val root = "$H5#/p?title=Page&showBack=1&hideTab=1&bgColor=%23336699"
        ApiStandIn.tabBarConfig = """{"code":200,"data":{"config":{"selectedTabId":"w","tabs":[
            {"id":"armory","title":"军械库","native":"armory"},{"id":"w","title":"网页","url":"$root"}]}}}"""
        launch()
        waitForText("Page")
        val web = webViews().single()
        assertTrue(backShown())
        assertFalse(tabBarShown())
        assertEquals(0, shadowOf(web).backgroundColor) // bgColor= makes the WebView transparent
        // The page's WebView must refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)

        // A pushed URL becomes a new page on top of the root, with its own title; the back button
        // pops it without touching WebView history.
        call(web, "push", JSONObject().put("url", "$H5#/q?title=Second&showBack=1"))
        waitForText("Second")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor { !hasText("Second") && hasText("Page") }

        // hideNav=1 with showBack=0 hides the whole navigation bar, so neither the title nor a
        // back button is left to see; system back still pops it.
        call(web, "push", JSONObject().put("url", "$H5#/q?title=Hidden&hideNav=1&showBack=0"))
        waitFor { !hasText("Page") }
        assertFalse(hasText("Hidden") || backShown())
        systemBack()
        waitForText("Page")

        // Recreated (e.g. rotated), the activity shows the same pooled WebView and follows it.
        scenario!!.recreate()
        waitForText("Page")
        // With the pushed pages gone, the shadow is given back history and a visited-history
        // update for root, so system back must reach WebView.goBack exactly once.
        shadowOf(web).setCanGoBack(true)
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, root, false)
        systemBack()
        assertEquals(1, shadowOf(web).goBackInvocations)

        val client = shadowOf(web).webViewClient
        // An error on a subresource request leaves the page alone; only a main-frame error swaps
        // in the offline page.
        client.onReceivedError(web, request(root, mainFrame = false), null)
        assertEquals(root, loaded(web))
        client.onReceivedError(web, request(root, mainFrame = true), null)
        val offline = URLEncoder.encode(app.getString(R.string.offline_page_title), "UTF-8")
        assertTrue(loaded(web).startsWith("${OfflinePageUrls.ASSET_URL}?title=$offline&message="))
        (shadowOf(web).getJavascriptInterface("OfflinePageHost") as OfflinePageBridge).retry()
        waitFor { loaded(web) == root }
    }

    /**
     * ViewModelProvider on the current activity returns the ShellViewModel that activity already
     * holds, so tests read its live state.
     */
    private fun model() = ViewModelProvider(activity())[ShellViewModel::class.java]

    /** A later cold start: the old activity and the process-wide WebView pool are gone. */
    private fun relaunch() {
        scenario?.close()
        // Without this, the next launch would find and reuse pooled WebViews, as the recreate case
        // in the web-tab test shows.
        AppRuntime.webViewManager.destroyAll()
        launch(agreed = false)
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * isSelectable restricts the match to tab items, so other text with the same title is not
     * clicked.
     */
    private fun clickTab(title: String) = compose.onNode(withText(title) and isSelectable()).performClick()

    /**
     * True when at least one node carries the title as content description, checked in the
     * unmerged tree.
     */
    private fun tabIcon(title: String) =
        compose.onAllNodesWithContentDescription(title, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Whether the tab bar is shown is judged only by the "军械库" icon.
     */
    private fun tabBarShown() = tabIcon("军械库")

    private fun tabSelected(title: String) =
        compose.onAllNodes(withText(title) and isSelected()).fetchSemanticsNodes().isNotEmpty()

    private fun backShown() =
        compose.onAllNodesWithContentDescription("返回").fetchSemanticsNodes().isNotEmpty()

    /**
     * Waiting for idle before and after lets Compose settle, so back callbacks registered by the
     * current composition handle the press and its effects are visible to the next assertion.
     */
    private fun systemBack() {
        compose.waitForIdle()
        activity().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    /**
     * orEmpty gives "" when nothing was loaded, so startsWith and equality checks work without
     * null handling.
     */
    private fun loaded(webView: WebView): String = shadowOf(webView).lastLoadedUrl.orEmpty()

    private fun assertBrowserOpened(url: String) {
        // nextStartedActivity takes the next recorded launch, so successive calls check the
        // intents in the order they were started.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    private fun goOnline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are attached to the current active network, the one the app reads.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Only the URL and the main-frame flag vary; every other field is fixed so the WebViewClient
     * callbacks can be called directly.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The path is relative to the working directory, which is where ApiStandIn also reads
     * DATA_DIR.
     */
    private fun defaultConfig() = File(ApiStandIn.DATA_DIR, "tab-bar-config.json").readText()

    /**
     * Adds a data.runtime object to the default config, with the given updateType ("force" or
     * "hot" here), the bundle URL on the API host, a version and the MD5 constant.
     */
    private fun runtimeConfig(type: String) = JSONObject(defaultConfig()).apply {
        getJSONObject("data").put(
            "runtime",
            JSONObject().put("updateType", type).put("url", "${ApiStandIn.baseUrl}$BUNDLE")
                .put("version", "1.0.1").put("md5", "a900bf1722fd11176246ea37f9c5945e"),
        )
    }.toString()

    private companion object {
        // CONFIG and BUNDLE are path prefixes compared against ApiStandIn.requests; H5 is the
        // remote web entry used by the tab configs.
        const val CONFIG = "/api/app/tab-bar/config"
        const val BUNDLE = "/files/bundle.zip"
        const val H5 = "https://api.service.example/files/h5/index.html"
    }
}
