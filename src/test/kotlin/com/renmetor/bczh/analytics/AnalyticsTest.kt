package com.renmetor.bczh.analytics

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.renmetor.bczh.AppTest
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class AnalyticsTest : AppTest() {
    // Both flags are process-wide; an earlier test in this JVM may have set them.
    @Before
    fun resetUmengFlags() {
        UmengAnalytics::class.java.getDeclaredField("initialized").apply { isAccessible = true }
            .setBoolean(null, false)
        val reported = UmengPush::class.java.getDeclaredField("appStartReported").apply { isAccessible = true }
        (reported.get(null) as AtomicBoolean).set(false)
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg.substringBefore(' ') }

    @Test
    fun umengInitialisesOnlyAfterConsentAndTracksTheActivity() {
        launch(agreed = false)
        waitForText("同意并继续")
        assertEquals(listOf("setLogEnabled", "preInit"), logs("UMConfigure"))
        assertEquals(emptyList<String>(), logs("PushAgent"))

        compose.onNodeWithText("同意并继续").performClick()
        waitFor { "register" in logs("PushAgent") }
        assertEquals(listOf("setLogEnabled", "preInit", "init"), logs("UMConfigure"))
        assertTrue("onAppStart" in logs("PushAgent"))
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").any { it.msg == "onResume com.renmetor.bczh.MainActivity" })

        scenario!!.moveToState(Lifecycle.State.STARTED)
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").any { it.msg == "onPause com.renmetor.bczh.MainActivity" })
    }
}
