package com.renmetor.bczh.runtime.resource

import android.content.Context
import android.net.Uri
import android.util.Log
import com.renmetor.bczh.bootstrap.ShellConfig
import com.renmetor.bczh.bootstrap.WebTabConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * 离线 H5 Bundle：
 * - current/ 当前跑的版本，pending/ 热更下载后等待下次冷启动切换
 * - webUrl / 板块 URL 服务端给远端地址，壳启动时改写到 file://current
 * - 全部内置于宿主 files/h5_runtime/
 */
object OfflineWebBundle {

    private const val ROOT = "h5_runtime"
    private const val DIR_CURRENT = "current"
    private const val DIR_PENDING = "pending"
    private const val DIR_STAGING = "staging"
    private const val META_FILE = "meta.json"
    /**
     * The downloaded zip sits directly in the root directory, beside current, pending and staging.
     */
    const val TEMP_ZIP_NAME = "download.tmp.zip"
    private const val TAG = "OfflineWebBundle"

    /**
     * Entry page packaged in the APK assets; builtinOfflineShell passes it into ShellConfig.
     */
    val BUILTIN_OFFLINE_URL = "file:///android_asset/offline/index.html"

    /**
     * Every path accessor goes through here, so each call also creates the root directory if it is
     * missing.
     */
    private fun rootDir(context: Context): File =
        File(context.applicationContext.filesDir, ROOT).apply { mkdirs() }

    fun currentDir(context: Context): File = File(rootDir(context), DIR_CURRENT)

    fun pendingDir(context: Context): File = File(rootDir(context), DIR_PENDING)

    fun tempZipFile(context: Context): File = File(rootDir(context), TEMP_ZIP_NAME)

    /**
     * A bundle counts as present only if findIndexHtml locates index.html; an existing but empty
     * directory does not count.
     */
    fun hasCurrentBundle(context: Context): Boolean = findIndexHtml(currentDir(context)) != null

    fun hasPendingBundle(context: Context): Boolean = findIndexHtml(pendingDir(context)) != null

    data class RuntimeMeta(val version: String?, val md5: String?)

    /**
     * Reads only current's meta.json. Blank or missing fields become null, and malformed JSON
     * returns null instead of throwing.
     */
    fun readLocalMeta(context: Context): RuntimeMeta? {
        val metaFile = File(currentDir(context), META_FILE)
        if (!metaFile.exists()) return null
        return runCatching {
            val json = JSONObject(metaFile.readText())
            RuntimeMeta(
                version = json.optString("version", "").trim().takeIf { it.isNotEmpty() },
                md5 = json.optString("md5", "").trim().takeIf { it.isNotEmpty() },
            )
        }.getOrNull()
    }

    /**
     * Example: remote version "1.2", blank md5, local version "1.2" gives false; local "1.1" or a
     * null local version gives true. A missing or unreadable meta, or both remote values blank,
     * always returns true.
     */
    fun needsUpdate(context: Context, remoteVersion: String?, remoteMd5: String?): Boolean {
        if (remoteVersion.isNullOrBlank() && remoteMd5.isNullOrBlank()) return true
        val local = readLocalMeta(context) ?: return true
        if (!remoteVersion.isNullOrBlank() && local.version != remoteVersion) return true
        if (!remoteMd5.isNullOrBlank() && local.md5 != remoteMd5) return true
        return false
    }

    /** 冷启动：已下载的 pending 提升为 current */
    fun applyPendingOnColdStart(context: Context): Boolean {
        val pending = pendingDir(context)
        if (!pending.exists() || findIndexHtml(pending) == null) return false
        val current = currentDir(context)
        // Current is deleted first so the rename has no existing target; if the rename still
        // fails, the contents are copied and pending is removed.
        deleteRecursively(current)
        if (!pending.renameTo(current)) {
            copyRecursively(pending, current)
            deleteRecursively(pending)
        }
        // Leaves an empty pending directory, which has no index.html, so hasPendingBundle reports
        // false afterwards.
        pending.mkdirs()
        // This is the meta that was written into pending at install time and now sits in current.
        val meta = readLocalMeta(context)
        Log.i(TAG, "promoted pending -> current version=${meta?.version}")
        return true
    }

    fun currentEntryUrl(context: Context): String? {
        val index = findIndexHtml(currentDir(context)) ?: return null
        return fileUri(index)
    }

    /**
     * Replaces current immediately and also clears pending, so an older pending update cannot be
     * promoted over it at the next cold start.
     */
    fun installExtractedToCurrent(context: Context, stagingDir: File, version: String?, md5: String?) {
        val current = currentDir(context)
        deleteRecursively(current)
        if (!stagingDir.renameTo(current)) {
            copyRecursively(stagingDir, current)
            deleteRecursively(stagingDir)
        }
        // Written after the move so it lands in the final directory; null values are stored as
        // empty strings, which readLocalMeta reads back as null.
        writeMeta(current, version, md5)
        deleteRecursively(pendingDir(context))
        Log.i(TAG, "installed current version=$version")
    }

    /**
     * Leaves current untouched; the new version is served only after applyPendingOnColdStart
     * promotes it.
     */
    fun installExtractedToPending(context: Context, stagingDir: File, version: String?, md5: String?) {
        val pending = pendingDir(context)
        deleteRecursively(pending)
        if (!stagingDir.renameTo(pending)) {
            copyRecursively(stagingDir, pending)
            deleteRecursively(stagingDir)
        }
        writeMeta(pending, version, md5)
        Log.i(TAG, "installed pending version=$version")
    }

    /**
     * Each call wipes and recreates staging, so fetch it once per extraction, before any files are
     * placed in it.
     */
    fun stagingDir(context: Context): File =
        File(rootDir(context), DIR_STAGING).also { deleteRecursively(it); it.mkdirs() }

    /**
     * A failed zip delete is ignored.
     */
    fun clearDownloadTemp(context: Context) {
        runCatching { tempZipFile(context).delete() }
        deleteRecursively(File(rootDir(context), DIR_STAGING))
    }

    /**
     * Afterwards hasCurrentBundle is false, and resolveShellConfig and rewriteUrl return their
     * input unchanged.
     */
    fun clearSandbox(context: Context) {
        deleteRecursively(currentDir(context))
        deleteRecursively(pendingDir(context))
        clearDownloadTemp(context)
        Log.i(TAG, "sandbox cleared")
    }

    /**
     * Native tabs and blank URLs are kept; every other tab URL and the single URL point to the
     * same local index.html and differ only by fragment.
     */
    fun resolveShellConfig(context: Context, config: ShellConfig): ShellConfig {
        val local = currentEntryUrl(context) ?: return config
        return config.copy(
            tabs = config.tabs?.map { tab ->
                if (tab.isNative || tab.url.isBlank()) tab
                else tab.copy(url = rewriteToLocal(tab.url, local))
            },
            singleURL = config.singleURL?.let { rewriteToLocal(it, local) },
        )
    }

    fun builtinOfflineShell(): ShellConfig = ShellConfig(false, null, BUILTIN_OFFLINE_URL, null)

    fun rewriteUrl(context: Context, url: String): String {
        val local = currentEntryUrl(context) ?: return url
        return rewriteToLocal(url, local)
    }

    /** 远端地址改写为本地入口，保留原地址的 # 片段 */
    fun rewriteToLocal(remoteUrl: String, localEntryUrl: String): String {
        val trimmed = remoteUrl.trim()
        // A blank input returns an empty string, not the local entry.
        if (trimmed.isEmpty()) return trimmed
        // Example: a remote URL ending in "#/orders?id=3" becomes the local index.html URI
        // followed by "#/orders?id=3". The remote path and query are dropped, and so is any
        // fragment on the local entry.
        val hash = trimmed.indexOf('#').takeIf { it >= 0 }?.let { trimmed.substring(it) }.orEmpty()
        val base = localEntryUrl.substringBefore('#')
        return if (hash.isNotEmpty()) "$base$hash" else base
    }

    private fun writeMeta(dir: File, version: String?, md5: String?) {
        val meta = JSONObject()
            .put("version", version.orEmpty())
            .put("md5", md5.orEmpty())
        File(dir, META_FILE).writeText(meta.toString())
    }

    /**
     * Checks dir/index.html first, then only one level down, returning the first subdirectory in
     * listFiles order that contains one, an order that is not fixed.
     */
    private fun findIndexHtml(dir: File): File? {
        if (!dir.exists()) return null
        File(dir, "index.html").takeIf { it.isFile }?.let { return it }
        dir.listFiles()?.forEach { child ->
            if (child.isDirectory) {
                val nested = File(child, "index.html")
                if (nested.isFile) return nested
            }
        }
        return null
    }

    private fun fileUri(file: File): String = Uri.fromFile(file).toString()

    /**
     * Deletes depth-first so directories are empty before their own delete; failed deletes are
     * ignored and can leave leftovers.
     */
    private fun deleteRecursively(file: File) {
        if (!file.exists()) return
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteRecursively(it) }
        }
        file.delete()
    }

    /**
     * Creates target directories as it goes and copies files with streams, overwriting existing
     * targets.
     */
    private fun copyRecursively(from: File, to: File) {
        if (from.isDirectory) {
            to.mkdirs()
            from.listFiles()?.forEach { child -> copyRecursively(child, File(to, child.name)) }
        } else {
            to.parentFile?.mkdirs()
            FileInputStream(from).use { input -> FileOutputStream(to).use { input.copyTo(it) } }
        }
    }
}
