package com.renmetor.bczh.bridge

import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.renmetor.bczh.AppTest
import com.renmetor.bczh.shell.ShellViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals

/** The bridge tests' common part: the running app's web tab ("我的", tab index 2) and its answers. */
abstract class WebTabTest : AppTest() {
    /** Launches the app and returns the WebView of its only web tab. */
    fun openWebTab(): WebView {
        launch()
        waitForText("我的")
        return webViews().single()
    }

    val model: ShellViewModel get() = ViewModelProvider(activity())[ShellViewModel::class.java]

    /** The data of a successful answer `_handleNativeResponse(id, true, data, "")`. */
    fun ok(answer: String?): JSONObject {
        val args = args(answer)
        assertEquals(answer, true, args.getBoolean(1))
        return args.optJSONObject(2) ?: JSONObject()
    }

    /** The error of a failed answer `_handleNativeResponse(id, false, null, error)`. */
    fun error(answer: String?): String {
        val args = args(answer)
        assertEquals(answer, false, args.getBoolean(1))
        return args.getString(3)
    }

    private fun args(answer: String?): JSONArray {
        requireNotNull(answer) { "no answer" }
        return JSONArray("[" + answer.substringAfter('(').removeSuffix(")") + "]")
    }
}
