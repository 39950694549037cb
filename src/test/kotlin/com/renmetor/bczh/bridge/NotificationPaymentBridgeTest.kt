/*
 * Exercises the bridge calls for local notifications, their permission and payment apps. Each test
 * sends calls through the web tab opened by WebTabTest and reads the answers with ok and error.
 * Robolectric shadows of the activity, AlarmManager, NotificationManager and the package manager
 * show what the bridge asked of the system: requested permissions, scheduled alarms, posted
 * notifications and started activities. A permission request is not answered at once; its answer
 * is read with answer(wv) only after the dialog result reaches the activity. The payment test
 * checks the uninstalled case first, then installs a package whose activity handles the channel's
 * URL scheme.
 */
package com.renmetor.bczh.bridge

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import com.renmetor.bczh.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Local notifications and their permission, and opening payment apps. */
class NotificationPaymentBridgeTest : WebTabTest() {
    /**
     * A getter, so each read fetches the AlarmManager shadow when it is used, not once when the
     * test object is built.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The base params: id n1, a one-minute delayMs (60_000) and a data object whose route the
     * notification's tap intent must carry back.
     */
    private val note = JSONObject().put("id", "n1").put("title", "Raid").put("body", "Starts soon")
        .put("delayMs", 60_000).put("data", JSONObject().put("route", "/raid"))

    /**
     * Copies the base through its JSON text so that overrides never change the shared note; for
     * example, note("title" to " ") gives the same params with a blank title.
     */
    private fun note(vararg pairs: Pair<String, Any>) = JSONObject(note.toString()).apply { pairs.forEach { put(it.first, it.second) } }

    /**
     * Returns the ids of the answer's notifications array in array order, so the assertions also
     * check the listing order; ok fails the test if the answer is an error.
     */
    private fun pendingIds(answer: String?): List<String> {
        val list = ok(answer).getJSONArray("notifications")
        return (0 until list.length()).map { list.getJSONObject(it).getString("id") }
    }

    @Test
    fun notificationPermissionIsAskedThroughTheSystemDialog() {
        val wv = openWebTab()
        // With no request made yet, the status is not_determined.
        assertEquals("not_determined", ok(call(wv, "getNotificationPermission")).getString("status"))
        // A request that opens the system dialog gets no immediate answer; the answer comes once
        // the dialog result is delivered.
        assertNull(call(wv, "requestNotificationPermission"))
        // The permission request reaches the activity asynchronously, so the test polls for it.
        waitFor { shadowOf(activity()).lastRequestedPermission != null }
        val request = shadowOf(activity()).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), request.requestedPermissions)
        @Suppress("DEPRECATION")
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The answer to the pending request arrives only now, carrying the dialog's result.
        assertEquals("denied", ok(answer(wv)).getString("status"))
        assertEquals("denied", ok(call(wv, "notification.permission")).getString("status"))

        // Once the app holds the permission, a new request is answered granted with no dialog
        // result fed back.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        call(wv, "notification.requestPermission")
        assertEquals("granted", ok(answer(wv)).getString("status"))
        assertEquals("granted", ok(call(wv, "getNotificationPermission")).getString("status"))
    }

    @Test
    fun localNotificationsAreScheduledListedAndCancelled() {
        val wv = openWebTab()
        // Scheduling is refused before the permission is granted, even with valid params.
        assertEquals("permission_denied", error(call(wv, "scheduleLocalNotification", note)))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // A title that is only whitespace counts as missing.
        assertEquals("invalid_params", error(call(wv, "scheduleLocalNotification", note("title" to " "))))
        // A fireAt of 1000 ms after the epoch lies in the past and is rejected.
        assertEquals("fireAt_past", error(call(wv, "scheduleLocalNotification", note("fireAt" to 1000))))

        // One hour ahead; the alarm must fire at exactly this time, so an explicit fireAt is used
        // instead of the base's delayMs.
        val fireAt = System.currentTimeMillis() + 3_600_000
        val scheduled = ok(call(wv, "scheduleLocalNotification", note("fireAt" to fireAt)))
        assertEquals(fireAt, scheduled.getLong("fireAt"))
        // The dotted alias schedules a second notification, using the base's delayMs.
        ok(call(wv, "notification.schedule", note("id" to "n2")))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtMs == fireAt })
        // One alarm for each scheduled id.
        assertEquals(2, alarms.scheduledAlarms.size)
        assertEquals(listOf("n1", "n2"), pendingIds(call(wv, "getPendingLocalNotifications")))

        // Cancelling needs an id.
        assertEquals("invalid_params", error(call(wv, "cancelLocalNotification", JSONObject())))
        // Cancelling n2 also removes its alarm, leaving only n1's.
        assertTrue(ok(call(wv, "cancelLocalNotification", JSONObject().put("id", "n2"))).getBoolean("cancelled"))
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(listOf("n1"), pendingIds(call(wv, "notification.pending")))

        // Cancelling everything clears both the alarms and the pending list.
        ok(call(wv, "cancelAllLocalNotifications"))
        assertEquals(0, alarms.scheduledAlarms.size)
        assertEquals(emptyList<String>(), pendingIds(call(wv, "getPendingLocalNotifications")))
    }

    @Test
    fun theAlarmPostsTheNotificationWhoseTapCarriesItsData() {
        val wv = openWebTab()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        ok(call(wv, "scheduleLocalNotification", note))
        // Firing the only alarm queues the work that posts the notification; idling the main
        // looper runs it.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Raid", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Starts soon", shown.extras.getString(Notification.EXTRA_TEXT))
        // The PendingIntent's saved intent is the one a tap would start.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The data travels as a JSON string in this extra.
        val data = tap.getStringExtra(LocalNotificationHelper.EXTRA_NOTIFICATION_DATA)
        assertEquals("/raid", JSONObject(data!!).getString("route"))
        // Shown once: it is no longer pending.
        assertEquals(emptyList<String>(), pendingIds(call(wv, "getPendingLocalNotifications")))
    }

    @Test
    fun paymentOpensTheAlipayAppOnlyWhenItIsInstalled() {
        val wv = openWebTab()
        // Package name of the app the alipay channel opens.
        val alipay = "com.eg.android.AlipayGphone"
        val pay = JSONObject().put("channel", "alipay").put("url", "alipays://platformapi/startapp?appId=20000067")
        val canOpen = JSONObject().put("channel", "alipay")
        // Before the package is installed, canOpen reports false and openPayment fails with
        // app_not_installed.
        assertFalse(ok(call(wv, "canOpenPaymentApp", canOpen)).getBoolean("installed"))
        assertEquals("app_not_installed", error(call(wv, "openPayment", pay)))
        // Only known channels are accepted.
        assertEquals("invalid_params", error(call(wv, "canOpenPaymentApp", JSONObject().put("channel", "paypal"))))
        // openPayment needs a url.
        assertEquals("invalid_params", error(call(wv, "openPayment", canOpen)))
        // A url whose scheme does not belong to the channel is refused.
        assertEquals("invalid_url", error(call(wv, "openPayment", JSONObject(canOpen.toString()).put("url", "weixin://wap/pay"))))

        // Installs the package and registers an activity whose VIEW filter takes the alipays
        // scheme, so the URL resolves to that package.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = alipay })
        val payActivity = ComponentName(alipay, "$alipay.PayActivity")
        pm.addActivityIfNotPresent(payActivity)
        pm.addIntentFilterForActivity(payActivity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("alipays")
        })
        // The dotted alias now reports the app as installed.
        assertTrue(ok(call(wv, "pay.canOpen", canOpen)).getBoolean("installed"))
        val opened = ok(call(wv, "openPayment", pay))
        assertEquals("app", opened.getString("via"))
        assertEquals("alipay", opened.getString("channel"))
        // The started intent is bound to the package and carries the url unchanged.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(alipay, intent.`package`)
        assertEquals(pay.getString("url"), intent.dataString)
    }
}
