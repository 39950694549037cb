/*
 * Provides the separate steps of an APK self-update: reading the installed version code for
 * comparison, checking and opening the install-unknown-apps permission, downloading the package
 * into the cache, checking its MD5, and handing it to the system installer through a FileProvider
 * uri. downloadApk and launchInstall return Result, so their failures arrive as values instead of
 * thrown exceptions. The download path has to be one the FileProvider shares, or launchInstall
 * fails in getUriForFile.
 */
package com.renmetor.bczh.bridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.renmetor.bczh.runtime.resource.RuntimePackageDownloader
import java.io.File

/** The steps of the in-app update that UpdateAppBridgeEffect runs. */
object AppUpdateHelper {
    private const val APK_MIME = "application/vnd.android.package-archive"

    fun currentVersionCode(context: Context): Long {
        // From API 33 the int flags overload is deprecated in favour of PackageInfoFlags. Both
        // branches ask for no extra package info.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") context.packageManager.getPackageInfo(context.packageName, 0)
        }
        // longVersionCode, from API 28, also carries the major version bits. Older releases only
        // have the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }
    }

    /** From API 26 the user must allow this app to install packages. */
    fun canInstallPackages(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /**
     * Opens the per-app install-unknown-apps switch. NEW_TASK lets the intent start from a context
     * that is not an activity.
     */
    fun unknownAppsSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Downloads into cache/updates/update.apk, the folder the FileProvider shares. */
    fun downloadApk(context: Context, url: String, onProgress: (Long, Long) -> Unit): Result<File> =
        runCatching {
            // Every download targets this same path, so a new update replaces the file from the
            // last one.
            val apk = File(File(context.cacheDir, "updates"), "update.apk")
            RuntimePackageDownloader.download(url, apk, onProgress)
            apk
        }

    /**
     * The comparison ignores case and any whitespace around the expected hash, so an uppercase
     * value with a trailing newline still matches the hex digest.
     */
    fun verifyMd5(file: File, expected: String): Boolean =
        RuntimePackageDownloader.md5Hex(file).equals(expected.trim(), ignoreCase = true)

    /** Hands the APK to the system installer; the install itself is the system's. */
    fun launchInstall(context: Context, apk: File): Result<Unit> = runCatching {
        // The authority must match the one declared for the app's FileProvider. Otherwise
        // getUriForFile throws, and runCatching turns that into a failed Result.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        // READ_URI_PERMISSION lets the installer read the content uri without any storage
        // permission of its own.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
