/*
 * Decides how to open a payment URL taken from JSON params: in the Alipay or WeChat app, or in any
 * app that handles it, such as a browser. openPayment gets the channel from parseChannel, checks
 * that the URL scheme does not name a different channel, and then picks a path. Custom payment
 * schemes must open in the channel's app, while http(s) links try the channel's package first and
 * fall back to an unpinned intent. launch checks that the intent resolves before launchIntent
 * starts it, and each path returns an OpenPaymentResult with either success details or a short
 * error code. The only shared state is the two constant scheme sets.
 */
package com.renmetor.bczh.bridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import org.json.JSONObject

object NativePaymentBridge {
    /**
     * Scheme sets read by channelFromScheme; a scheme in neither set is not treated as a payment
     * deep link.
     */
    private val ALIPAY_SCHEMES = setOf("alipays", "alipay")
    private val WECHAT_SCHEMES = setOf("weixin", "wechat", "wxpay")

    /**
     * bridgeId is the name written into JSON replies; packageName is used for the install check
     * and for pinning intents with setPackage.
     */
    enum class PaymentChannel(val bridgeId: String, val packageName: String) {
        ALIPAY("alipay", "com.eg.android.AlipayGphone"),
        WECHAT("wechat", "com.tencent.mm"),
    }

    sealed class OpenPaymentResult {
        data class Success(
            val opened: Boolean,
            val url: String,
            val channel: String,
            val via: String,
        ) : OpenPaymentResult() {
            fun toJson(): JSONObject =
                JSONObject().apply {
                    put("opened", opened)
                    put("url", url)
                    put("channel", channel)
                    put("via", via)
                }
        }

        /**
         * code is one of "invalid_params", "invalid_url", "app_not_installed" or "open_failed".
         */
        data class Error(val code: String) : OpenPaymentResult()
    }

    /**
     * A non-blank "channel" always wins over "payMethod", even when it maps to no channel:
     * {"channel":"card","payMethod":"alipay"} returns null because payMethod is never read.
     */
    fun parseChannel(params: JSONObject?): PaymentChannel? {
        if (params == null) return null
        val channel = params.optString("channel", "").trim()
        if (channel.isNotEmpty()) return channelFromAlias(channel)
        val payMethod = params.optString("payMethod", "").trim()
        if (payMethod.isNotEmpty()) return channelFromAlias(payMethod)
        return null
    }

    fun canOpenPaymentApp(context: Context, channel: PaymentChannel): JSONObject =
        JSONObject().apply {
            put("installed", isPaymentAppInstalled(context, channel))
            put("channel", channel.bridgeId)
        }

    fun openPayment(context: Context, params: JSONObject?): OpenPaymentResult {
        val channel = parseChannel(params)
            ?: return OpenPaymentResult.Error("invalid_params")
        // params cannot be null here, because parseChannel returned a channel.
        val url = params?.optString("url", "")?.trim().orEmpty()
        if (url.isEmpty()) return OpenPaymentResult.Error("invalid_params")

        val uri = runCatching { Uri.parse(url) }.getOrNull()
            ?: return OpenPaymentResult.Error("invalid_url")
        val scheme = uri.scheme?.lowercase()
        if (scheme.isNullOrEmpty()) return OpenPaymentResult.Error("invalid_url")

        val schemeChannel = channelFromScheme(scheme)
        if (schemeChannel != null && schemeChannel != channel) {
            return OpenPaymentResult.Error("invalid_url")
        }

        // The application context is not an Activity, so every intent started from it carries
        // FLAG_ACTIVITY_NEW_TASK.
        val ctx = context.applicationContext
        val pm = ctx.packageManager

        return when {
            // Deep links are always pinned to the channel's package, so launch maps a failure to
            // resolve to app_not_installed rather than open_failed.
            isPaymentDeepLink(scheme) -> {
                if (!isPaymentAppInstalled(ctx, channel)) {
                    OpenPaymentResult.Error("app_not_installed")
                } else {
                    launch(ctx, pm, uri, url, channel, channel.packageName, "app")
                }
            }
            scheme == "http" || scheme == "https" -> {
                // isPaymentAppInstalled can be true through the scheme probe alone; then the
                // pinned intent may not resolve, and the code falls back to an unpinned launch.
                if (isPaymentAppInstalled(ctx, channel)) {
                    val appIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        setPackage(channel.packageName)
                    }
                    if (appIntent.resolveActivity(pm) != null) {
                        launchIntent(ctx, appIntent, url, channel, "app")
                    } else {
                        // preferPackage is null, so any handler may open the link, and a failure
                        // to resolve reports open_failed.
                        launch(ctx, pm, uri, url, channel, null, "browser")
                    }
                } else {
                    launch(ctx, pm, uri, url, channel, null, "browser")
                }
            }
            else -> OpenPaymentResult.Error("invalid_url")
        }
    }

    private fun launch(
        ctx: Context,
        pm: PackageManager,
        uri: Uri,
        url: String,
        channel: PaymentChannel,
        preferPackage: String?,
        via: String,
    ): OpenPaymentResult {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (preferPackage != null) setPackage(preferPackage)
        }
        // Checking resolution first gives a specific error code instead of relying on
        // startActivity to throw.
        if (intent.resolveActivity(pm) == null) {
            return OpenPaymentResult.Error(
                if (via == "app") "app_not_installed" else "open_failed",
            )
        }
        return launchIntent(ctx, intent, url, channel, via)
    }

    private fun launchIntent(
        ctx: Context,
        intent: Intent,
        url: String,
        channel: PaymentChannel,
        via: String,
    ): OpenPaymentResult =
        try {
            ctx.startActivity(intent)
            OpenPaymentResult.Success(
                opened = true,
                url = url,
                channel = channel.bridgeId,
                via = via,
            )
        } catch (e: Exception) {
            // Any exception from startActivity, such as ActivityNotFoundException or
            // SecurityException, is reported as open_failed.
            OpenPaymentResult.Error("open_failed")
        }

    fun isPaymentAppInstalled(context: Context, channel: PaymentChannel): Boolean {
        val pm = context.applicationContext.packageManager
        if (isPackageInstalled(pm, channel.packageName)) return true

        // Fall back to checking whether any app handles the channel's URL scheme
        val probe = probeUriForChannel(channel) ?: return false
        val intent = Intent(Intent.ACTION_VIEW, probe).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent.resolveActivity(context.applicationContext.packageManager) != null
    }

    private fun isPackageInstalled(pm: PackageManager, packageName: String): Boolean =
        try {
            // From API 33 the PackageInfoFlags overload is used; older levels use the int-flag
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    private fun probeUriForChannel(channel: PaymentChannel): Uri? =
        when (channel) {
            // The probe URIs use schemes from ALIPAY_SCHEMES and WECHAT_SCHEMES, so the fallback
            // install check relies on the same schemes that openPayment treats as deep links.
            PaymentChannel.ALIPAY -> Uri.parse("alipays://platformapi/startapp")
            PaymentChannel.WECHAT -> Uri.parse("weixin://wap/pay")
        }

    /**
     * The input is trimmed and matched case-insensitively: " ZFB " gives ALIPAY and "WX" gives
     * WECHAT, while any unknown alias gives null.
     */
    private fun channelFromAlias(raw: String): PaymentChannel? =
        when (raw.trim().lowercase()) {
            "alipay", "ali", "zfb" -> PaymentChannel.ALIPAY
            "wechat", "weixin", "wx", "wechatpay" -> PaymentChannel.WECHAT
            else -> when (raw.trim().uppercase()) {
                "ALIPAY" -> PaymentChannel.ALIPAY
                "WECHAT" -> PaymentChannel.WECHAT
                else -> null
            }
        }

    private fun channelFromScheme(scheme: String): PaymentChannel? {
        // Lowercases again so that the match is case-insensitive for every caller, not only for
        // openPayment, which has already lowercased the scheme.
        val s = scheme.lowercase()
        return when {
            s in ALIPAY_SCHEMES -> PaymentChannel.ALIPAY
            s in WECHAT_SCHEMES -> PaymentChannel.WECHAT
            else -> null
        }
    }

    private fun isPaymentDeepLink(scheme: String): Boolean =
        channelFromScheme(scheme) != null
}
