/*
 * Schedules, lists, cancels and shows local notifications whose requests arrive as JSON and whose
 * results go back as JSON. schedule validates the params, sets an alarm on a broadcast
 * PendingIntent aimed at LocalNotificationReceiver, and only then saves the record in
 * LocalNotificationStore. deliver later takes that record out of the store and shows it, with a
 * tap intent that reopens MainActivity. Each notification's request code is derived from its id,
 * so a later schedule, cancel or show rebuilds matching PendingIntents and notification slots
 * without any lookup table.
 */
package com.renmetor.bczh.bridge

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.renmetor.bczh.MainActivity
import com.renmetor.bczh.R

import org.json.JSONArray
import org.json.JSONObject

object LocalNotificationHelper {

    /**
     * These extras are put on the tap intent to MainActivity and carry the notification id and its
     * data object as a JSON string.
     */
    const val EXTRA_NOTIFICATION_ID = "local_notification_id"
    const val EXTRA_NOTIFICATION_DATA = "local_notification_data"
    const val CHANNEL_ID = "local_bridge"

    private const val PREFS = "local_notifications"
    /**
     * This preference is stored so that an ungranted permission reads as not_determined before the
     * first request and as denied after it.
     */
    private const val KEY_PERMISSION_ASKED = "permission_asked"

    /**
     * Does nothing below Android O, because channels do not exist there, and does nothing if the
     * channel already exists, so repeated calls create it once.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.local_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.local_notification_channel_desc)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * On Android 13 and above the answer is granted when POST_NOTIFICATIONS is held,
     * not_determined when it is missing and was never marked as asked, and denied otherwise; below
     * 13 no runtime permission exists, so it is granted.
     */
    fun getPermissionStatus(context: Context): JSONObject {
        val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            when {
                granted -> "granted"
                !permissionAsked(context) -> "not_determined"
                else -> "denied"
            }
        } else {
            "granted"
        }
        return JSONObject().put("status", status)
    }

    fun markPermissionAsked(context: Context) {
        prefs(context).edit().putBoolean(KEY_PERMISSION_ASKED, true).apply()
    }

    fun canPostNotifications(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Checks run in a fixed order, and the first failing one sets the exception message:
     * invalid_params, then fireAt_past, then permission_denied, then schedule_failed.
     */
    fun schedule(context: Context, params: JSONObject): Result<JSONObject> {
        val id = params.optString("id", "").trim()
        val title = params.optString("title", "").trim()
        val body = params.optString("body", "").trim()
        if (id.isEmpty() || title.isEmpty()) {
            return Result.failure(IllegalArgumentException("invalid_params"))
        }
        val fireAt = parseFireAt(params) ?: return Result.failure(IllegalArgumentException("invalid_params"))
        if (fireAt <= System.currentTimeMillis()) {
            return Result.failure(IllegalArgumentException("fireAt_past"))
        }
        if (!canPostNotifications(context)) {
            return Result.failure(IllegalArgumentException("permission_denied"))
        }

        // The same id always maps to the same request code, so scheduling an id again updates the
        // existing PendingIntent and replaces its alarm instead of adding a second one.
        val requestCode = stableRequestCode(id)
        val stored = JSONObject().apply {
            put("id", id)
            put("title", title)
            put("body", body)
            put("fireAt", fireAt)
            put("requestCode", requestCode)
            // Data is kept only when it is a JSON object, and any other type is silently dropped.
            if (params.has("data") && params.opt("data") is JSONObject) {
                put("data", params.getJSONObject("data"))
            }
            put("sound", params.optBoolean("sound", true))
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            alarmIntent(context, id, requestCode),
            pendingFlags()
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            // An inexact alarm that may still fire in Doze; a SecurityException here is reported
            // as a failure and leaves the store untouched.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pendingIntent)
        } catch (_: SecurityException) {
            return Result.failure(IllegalArgumentException("schedule_failed"))
        }

        // The record is saved only after the alarm is set, so a failed schedule leaves no stored
        // entry behind.
        LocalNotificationStore.upsert(context, stored)
        return Result.success(
            JSONObject()
                .put("scheduled", true)
                .put("id", id)
                .put("fireAt", fireAt)
        )
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating an intent when no matching one exists. The
     * stored record is removed and cancelled:true is returned even when the id was unknown.
     */
    fun cancel(context: Context, id: String): JSONObject {
        val record = LocalNotificationStore.get(context, id)
        if (record != null) {
            // Falls back to the recomputed code for records that lack one; both values come from
            // the same function, so they normally agree.
            val requestCode = record.optInt("requestCode", stableRequestCode(id))
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                alarmIntent(context, id, requestCode),
                pendingFlags() or PendingIntent.FLAG_NO_CREATE
            )
            if (pendingIntent != null) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        }
        LocalNotificationStore.remove(context, id)
        return JSONObject().put("cancelled", true).put("id", id)
    }

    fun cancelAll(context: Context): JSONObject {
        val notifications = LocalNotificationStore.list(context)
        for (index in 0 until notifications.length()) {
            val item = notifications.optJSONObject(index) ?: continue
            val id = item.optString("id", "")
            if (id.isNotEmpty()) {
                cancel(context, id)
            }
        }
        // The clear also drops entries that have no id, which the loop skipped.
        LocalNotificationStore.clear(context)
        return JSONObject().put("cancelled", true)
    }

    /**
     * Listing also prunes the store: any record whose fireAt is now or earlier, or missing and so
     * read as 0, is deleted and left out of the result.
     */
    fun listPending(context: Context): JSONObject {
        val notifications = LocalNotificationStore.list(context)
        val result = JSONArray()
        val now = System.currentTimeMillis()
        for (index in 0 until notifications.length()) {
            val item = notifications.optJSONObject(index) ?: continue
            val fireAt = item.optLong("fireAt", 0L)
            if (fireAt <= now) {
                LocalNotificationStore.remove(context, item.optString("id", ""))
                continue
            }
            result.put(
                JSONObject().apply {
                    put("id", item.optString("id", ""))
                    put("title", item.optString("title", ""))
                    put("body", item.optString("body", ""))
                    put("fireAt", fireAt)
                    if (item.has("data")) {
                        put("data", item.optJSONObject("data"))
                    }
                }
            )
        }
        return JSONObject().put("notifications", result)
    }

    /**
     * The record is removed before showing, so each record is shown at most once; an id that was
     * cancelled or already delivered shows nothing.
     */
    fun deliver(context: Context, id: String) {
        val record = LocalNotificationStore.get(context, id) ?: return
        LocalNotificationStore.remove(context, id)
        showNotification(context, record)
    }

    private fun showNotification(context: Context, record: JSONObject) {
        // Without permission the notification is dropped, and deliver has already deleted its
        // record.
        if (!canPostNotifications(context)) {
            return
        }
        ensureChannel(context)

        val id = record.optString("id", "")
        val title = record.optString("title", "")
        val body = record.optString("body", "")
        // The request code serves both as the tap PendingIntent's code and as the notification id;
        // together with the per-id tag, notify replaces an earlier notification for the same id.
        val requestCode = record.optInt("requestCode", stableRequestCode(id))

        val tapIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed when starting an activity from a non-activity context; CLEAR_TOP
            // reuses an existing MainActivity instead of stacking a new one on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_NOTIFICATION_ID, id)
            record.optJSONObject("data")?.let { putExtra(EXTRA_NOTIFICATION_DATA, it.toString()) }
        }
        val tapPendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            tapIntent,
            pendingFlags()
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tapPendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        val sound = record.optBoolean("sound", true)
        // Sound defaults to on, and only an explicit false makes the notification silent.
        if (!sound) {
            builder.setSilent(true)
        }

        NotificationManagerCompat.from(context).notify(
            notificationTag(id),
            requestCode,
            builder.build()
        )
    }

    /**
     * Alarm and cancel build this intent with the same action and component, so PendingIntent
     * matching comes down to the request code; the extras are not compared.
     */
    private fun alarmIntent(context: Context, id: String, requestCode: Int): Intent {
        return Intent(context, LocalNotificationReceiver::class.java).apply {
            action = LocalNotificationReceiver.ACTION_SHOW
            putExtra(LocalNotificationReceiver.EXTRA_ID, id)
            putExtra(LocalNotificationReceiver.EXTRA_REQUEST_CODE, requestCode)
        }
    }

    /**
     * An absolute fireAt in epoch milliseconds wins when it is a positive number or numeric
     * string. Otherwise a positive delayMs is added to the current time, so delayMs 60000 fires
     * one minute from now. A fireAt of "abc" or 0 falls through to delayMs, and null results when
     * neither is usable.
     */
    private fun parseFireAt(params: JSONObject): Long? {
        params.opt("fireAt")?.let { value ->
            when (value) {
                is Number -> {
                    val epoch = value.toLong()
                    if (epoch > 0L) {
                        return epoch
                    }
                }
                is String -> {
                    val epoch = value.trim().toLongOrNull()
                    if (epoch != null && epoch > 0L) {
                        return epoch
                    }
                }
            }
        }
        if (params.has("delayMs")) {
            val delayMs = when (val value = params.opt("delayMs")) {
                is Number -> value.toLong()
                is String -> value.trim().toLongOrNull()
                else -> null
            }
            if (delayMs != null && delayMs > 0L) {
                return System.currentTimeMillis() + delayMs
            }
        }
        return null
    }

    private fun stableRequestCode(id: String): Int {
        val hash = id.hashCode()
        // abs(Int.MIN_VALUE) overflows back to a negative value, so that one hash maps to 0; any
        // other hash, for example -42, becomes 42.
        return if (hash == Int.MIN_VALUE) 0 else kotlin.math.abs(hash)
    }

    private fun notificationTag(id: String): String = "local_bridge_$id"

    private fun permissionAsked(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_PERMISSION_ASKED, false)
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private fun pendingFlags(): Int {
        // IMMUTABLE meets the requirement to declare mutability on Android 12 and above;
        // UPDATE_CURRENT makes a rebuilt intent replace the extras of a matching existing one.
        return PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    }
}
