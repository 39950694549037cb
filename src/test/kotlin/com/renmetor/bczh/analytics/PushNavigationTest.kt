package com.renmetor.bczh.analytics

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.renmetor.bczh.AppTest
import com.renmetor.bczh.MainActivity
import com.renmetor.bczh.ScriptRecordingWebView
import com.renmetor.bczh.scripts
import com.renmetor.bczh.privacy.PrivacyConsentStore
import com.umeng.message.entity.UMessage
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.api.ApiStandIn

@Config(shadows = [ScriptRecordingWebView::class])
class PushNavigationTest : AppTest() {
    private fun meWebView() = webViews()[0]

    private fun count(text: String) =
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size

    private fun waitForNotificationOpen(webView: WebView, value: String) = waitFor {
        scripts(webView).any { "\"notification.open\"" in it && value in it }
    }

    /** Whether the page was told to show [fragment] (scripts quote it with JSONObject.quote). */
    private fun askedForRoute(webView: WebView, fragment: String) =
        scripts(webView).any { "location.hash = ${JSONObject.quote(fragment)}" in it }

    private fun launchReady() {
        launch()
        waitFor { webViews().isNotEmpty() }
    }

    /** onNewIntent of the running activity; the scenario's own intent keeps it tracking the activity. */
    private fun deliver(intent: Intent) = InstrumentationRegistry.getInstrumentation()
        .callActivityOnNewIntent(activity(), Intent(activity().intent).putExtras(intent))

    @Test
    fun pushClickStartsTheAppWhichOpensTheScreenOnceReady() {
        val message = UMessage(JSONObject("""{"action":"go_app","extra":{"screen":"modcodes","tabId":"me"}}"""))
        UmengPushClickHandler().launchApp(app, message)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(PushLaunchNavigation.EXTRA_FROM_PUSH, false))
        assertEquals("modcodes", intent.getStringExtra("screen"))

        // The payload is pending while the shell still loads its config. (ActivityScenario cannot
        // follow the activity when started with the intent's task flags, so only its extras go.)
        PrivacyConsentStore.setAgreed(app)
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtras(intent))
        // The mod-codes screen opens over the web tab (beside the mod-codes tab's own), with a back.
        waitFor { count("搜索武器名称") == 2 }
        assertEquals(1, compose.onAllNodesWithContentDescription("返回").fetchSemanticsNodes().size)
        waitForNotificationOpen(meWebView(), "\"screen\":\"modcodes\"")
        assertNull(PushLaunchNavigation.consume())
        // Recreated (e.g. rotated), the activity loads the shell again but queues no navigation again.
        scenario!!.recreate()
        waitFor { ApiStandIn.requests("/api/app/tab-bar/config") == 2 && webViews().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(1, scripts(meWebView()).count { "\"notification.open\"" in it })
        assertNull(PushLaunchNavigation.consume())
    }

    @Test
    fun pushWithUrlToTheRunningAppOpensItInTheWebTab() {
        launchReady()
        val url = "https://api.service.example/files/h5/index.html#/news?title=News"
        val message = UMessage(JSONObject().put("extra", JSONObject().put("url", url).put("tabId", "me")))
        UmengPushClickHandler().launchApp(app, message)
        compose.waitForIdle()
        // The intent the click handler starts carries the payload in its extras.
        deliver(shadowOf(app).nextStartedActivity)
        val webView = meWebView()
        waitForNotificationOpen(webView, JSONObject.quote(url))
        assertEquals(1, scripts(webView).count { "\"notification.open\"" in it })
        compose.onNode(withText("我的") and isSelectable()).assertIsSelected()
        // The pushed page is on top of the tab's stack: its title heads the tab.
        assertTrue(hasText("News"))
        assertTrue(askedForRoute(webView, "#/news?title=News"))
    }

    @Test
    fun localNotificationTapOpensTheHashRouteWithItsExtras() {
        launchReady()
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("local_notification_id", "n1")
            .putExtra("local_notification_data", """{"path":"detail","tabId":"me","id":"7"}""")
        deliver(intent)
        val webView = meWebView()
        waitForNotificationOpen(webView, "\"id\":\"7\"")
        compose.onNode(withText("我的") and isSelectable()).assertIsSelected()
        assertTrue(askedForRoute(webView, "#/detail?id=7"))
        assertNull(PushLaunchNavigation.consume())
    }
}
