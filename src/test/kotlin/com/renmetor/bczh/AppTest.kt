package com.renmetor.bczh

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmetor.bczh.analytics.PushLaunchNavigation
import com.renmetor.bczh.bridge.NativeBridgeInterface
import com.renmetor.bczh.privacy.PrivacyConsentStore
import com.renmetor.bczh.runtime.AppRuntime
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import stubs.api.ApiStandIn

/** Keeps every script a WebView is asked to run, not only the latest (Robolectric needs it public). */
@Implements(WebView::class)
internal class ScriptRecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        script?.let { scripts += it }
        super.evaluateJavascript(script, callback)
    }
}

/** The scripts evaluated in [webView], for a test class configured with ScriptRecordingWebView. */
internal fun scripts(webView: WebView) = Shadow.extract<ScriptRecordingWebView>(webView).scripts

/**
 * Starts the app the way Android does (Application and MainActivity from the manifest) with the
 * API stand-in running, and plays a web page's part through the `AndroidNativeBridge` object.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startApi() {
        ApiStandIn.start()
        PushLaunchNavigation.consume()
        // Lifecycle keeps its AndroidViewModelFactory, and with it the first test's Application, in
        // a static field that outlives a test in Robolectric's reused sandbox.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopAll() {
        scenario?.close()
        // The WebView pool lives in a process-wide object; a new test is a new process.
        AppRuntime.webViewManager.destroyAll()
        ApiStandIn.stop()
    }

    /** Launches MainActivity; with [agreed], as a launch after the privacy terms were accepted. */
    fun launch(agreed: Boolean = true): ActivityScenario<MainActivity> {
        if (agreed) PrivacyConsentStore.setAgreed(app)
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    fun waitForText(text: String, substring: Boolean = false) {
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun hasText(text: String, substring: Boolean = false): Boolean {
        compose.waitForIdle()
        return compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until [condition] holds, idling the main looper in between. */
    fun waitFor(condition: () -> Boolean) {
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    }

    fun activity(): MainActivity {
        var activity: MainActivity? = null
        scenario!!.onActivity { activity = it }
        return activity!!
    }

    /** The web page's WebViews, in the order they sit in the view tree (tab order). */
    fun webViews(): List<WebView> {
        compose.waitForIdle()
        val found = mutableListOf<WebView>()
        fun walk(v: View) {
            if (v is WebView) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity().window.decorView)
        return found
    }

    fun bridge(webView: WebView): NativeBridgeInterface =
        shadowOf(webView).getJavascriptInterface("AndroidNativeBridge") as NativeBridgeInterface

    /**
     * Posts what `window.NativeBridge.call(method, params)` posts and returns the script the app
     * evaluates back (null when it answers nothing).
     */
    fun call(webView: WebView, method: String, params: Any? = null, type: String = "call"): String? {
        val before = shadowOf(webView).lastEvaluatedJavascript
        val id = "r${++calls}"
        val msg = JSONObject().put("id", id).put("type", type).put("method", method)
            .put("params", params ?: JSONObject.NULL)
        bridge(webView).postMessage(msg.toString())
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript.takeIf { it != before }
    }

    /** Waits for the answer to call [id] ("r<n>") and returns its (ok, data, error) arguments. */
    fun answer(webView: WebView, id: String = "r$calls"): String {
        val prefix = "window.NativeBridge._handleNativeResponse(\"$id\""
        waitFor { shadowOf(webView).lastEvaluatedJavascript?.startsWith(prefix) == true }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    private var calls = 0
}
