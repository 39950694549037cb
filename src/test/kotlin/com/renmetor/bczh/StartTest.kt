package com.renmetor.bczh

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun firstLaunchShowsThePrivacyConsentDialog() {
        launch(agreed = false)
        assertTrue(app is ShellApplication)
        waitForText("服务协议与隐私政策")
        assertTrue(hasText("同意并继续"))
        assertTrue(hasText("不同意"))
    }
}
