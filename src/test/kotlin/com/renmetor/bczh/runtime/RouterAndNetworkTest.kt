/*
 * Tests how AppRouter maps target strings to navigation, and how NetworkReachability follows the
 * system network state. The router test hands AppRouter.open a dynamic proxy of
 * NavigationCoordinator that records each call's name and args, so each target's result and the
 * exact navigation call are checked as one string. The network test sets the capabilities of
 * ConnectivityManager's shadow, checks isCurrentlyOnline, then launches the app and waits for the
 * bootstrap's log of the online state it read.
 */
package com.renmetor.bczh.runtime

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import com.renmetor.bczh.AppTest
import com.renmetor.bczh.runtime.navigation.NavigationCoordinator
import com.renmetor.bczh.runtime.network.NetworkReachability
import com.renmetor.bczh.runtime.router.AppRouter
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

class RouterAndNetworkTest : AppTest() {
    @Test
    fun appRouterSendsEachKindOfTargetToItsNavigation() {
        val calls = mutableListOf<String>()
        // Records each method call as name(args) and returns null, so no navigation is carried
        // out.
        val navigation = Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(NavigationCoordinator::class.java),
        ) { _, method, args ->
            calls += method.name + args.orEmpty().joinToString(",", "(", ")") { if (it is WebView) "webView" else "$it" }
            null
        } as NavigationCoordinator
        val webView = WebView(app)
        // Clears the record, then joins the result with the calls it caused, for example "Handled
        // [selectTab(2)]"; tab index 1 is passed for every target.
        fun open(target: String): String {
            calls.clear()
            return "${AppRouter.open(app, target, 1, navigation, webView)} $calls"
        }

        assertEquals("Handled [requestBack(1,webView)]", open("app://back"))
        assertEquals("Handled [push(1,https://x.example/a)]", open("app://h5?url=https://x.example/a"))
        assertEquals("Handled [push(1,https://x.example/b?c=1)]", open("app://page/x.example/b?c=1"))
        // Query params other than screen are passed to the native screen as JSON.
        assertEquals("Handled [pushNative(1,MODCODES,{\"from\":\"push\"})]", open("app://native?screen=modcodes&from=push"))
        assertEquals("Handled [selectTab(2)]", open("app://tab?index=2"))
        assertEquals("Handled [openExternal(https://e.example)]", open("app://external?url=https://e.example"))
        assertEquals("Handled [push(1,HTTPS://x.example/c)]", open("HTTPS://x.example/c"))
        assertEquals("Handled [requestBack(1,webView)]", open("back"))
        assertEquals("Handled [openExternal(https://e.example/d)]", open("external://https://e.example/d"))
        // Unknown screens, unknown kinds and other schemes are Unsupported and navigate nowhere; a
        // blank target is Ignored.
        assertEquals("Unsupported(target=app://native?screen=shop) []", open("app://native?screen=shop"))
        assertEquals("Unsupported(target=app://settings) []", open("app://settings"))
        assertEquals("Unsupported(target=ftp://x.example) []", open("ftp://x.example"))
        assertEquals("Ignored []", open("  "))
    }

    @Test
    fun networkStateFollowsTheSystemAndTheBootstrapReadsIt() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // Requires an active network, whose capabilities the test then sets.
        val network = manager.activeNetwork!!
        // Builds capabilities that hold INTERNET only when asked.
        fun capabilities(internet: Boolean) = ShadowNetworkCapabilities.newInstance().also {
            if (internet) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        // Without the INTERNET capability, the device counts as offline.
        shadowOf(manager).setNetworkCapabilities(network, capabilities(internet = false))
        assertFalse(NetworkReachability.isCurrentlyOnline(app))
        shadowOf(manager).setNetworkCapabilities(network, capabilities(internet = true))
        assertTrue(NetworkReachability.isCurrentlyOnline(app))

        launch()
        // Waits for the bootstrap to log that it resolved the shell while online.
        waitFor {
            ShadowLog.getLogsForTag("AppBootstrap").any { it.msg.startsWith("resolveShell online=true") }
        }
        // With no active network info, the device counts as offline.
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(NetworkReachability.isCurrentlyOnline(app))
    }
}
