/*
 * Works out the app's startup shell, either a bottom tab bar or a single full-screen web page, by
 * fetching a tab-bar config endpoint and falling back to a per-appId/env cache, then the bundled
 * asset tab_bar_fallback.json, then hardcoded default tabs. resolveShellForBootstrap is the
 * startup entry point. When no cache exists it makes one blocking fetch with a shorter-timeout
 * client and falls back only to the bundled asset. Otherwise fetchResolvedShellOffline runs the
 * full chain. Each successful network body is written to the cache, which moves later launches off
 * the first-launch path, and finalizeResolved adjusts the chosen config based on runtime presence,
 * connectivity and the offline web bundle.
 */
package com.renmetor.bczh.bootstrap

import android.content.Context
import android.util.Log
import com.renmetor.bczh.runtime.network.NetworkReachability
import com.renmetor.bczh.runtime.resource.OfflineWebBundle
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 底部 Tab 与 H5 URL 默认配置；**导航模式**由 tab-bar 接口决定。
 */
object AppBootstrap {
    /**
     * Platform and the env names below are sent as query parameters by buildTabBarConfigUrl, and
     * the env value also selects the API host.
     */
    const val TAB_BAR_PLATFORM = "android"
    const val TAB_BAR_ENV_DEV = "dev"
    const val TAB_BAR_ENV_TEST = "test"
    const val TAB_BAR_ENV_PROD = "prod"
    val TAB_BAR_APP_ID: String
        get() = ""
    const val LOCAL_BRIDGE_TEST_URL = "file:///android_asset/bridge-test/index.html"

    /** 环境值为空时按 flavor + debug 推导 */
    val TAB_BAR_ENV: String
        get() = "".trim().ifEmpty {
            resolveTabBarEnv(
                "online",
                false,
            )
        }

    /**
     * H5 开发环境页面地址（默认 Tab 中“我的”页面的基础地址）。
     */
    val H5_DEVELOPMENT_BASE_URL =
        "https://test-static.webshell.example/test-pc-static/feat/webview/index.html"

    /**
     * The production host is chosen only when TAB_BAR_ENV equals TAB_BAR_ENV_PROD; any other env
     * gets the test host. Because this is a getter, it is recomputed on every access, while
     * LIVE_API_BASE_URL captures it once at object initialization.
     */
    val API_BASE_URL: String
        get() =
            if (TAB_BAR_ENV == TAB_BAR_ENV_PROD) {
                "https://api.service.example"
            } else {
                "https://test-api.service.example"
            }
            
    /** 初始化时取得的 [API_BASE_URL] 固定值 */
    val LIVE_API_BASE_URL: String = API_BASE_URL

    /** GET `{API_BASE_URL}/api/app/tab-bar/config?appid=&platform=android&env=` */
    val TAB_BAR_CONFIG_URL: String
        get() = buildTabBarConfigUrl()

    /** [TAB_BAR_CONFIG_URL] 的别名 */
    val REMOTE_CONFIG_URL: String
        get() = TAB_BAR_CONFIG_URL

    /**
     * 使用 `file://` 内置 bridge-test 页面的全屏 Web 壳。
     */
    private fun localBridgeTestShell(): ShellConfig = ShellConfig(
        useTabBar = false,
        tabs = null,
        singleURL = LOCAL_BRIDGE_TEST_URL,
        selectedTabId = null,
    )

    /**
     * Default client for fetches once a cache exists, with 15-second connect and read timeouts,
     * built on first use.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** 首启（无远端缓存）时的阻塞拉取 */
    internal val firstLaunchClient: OkHttpClient by lazy {
        // Used only on the first-launch path, where startup waits on the request, so its timeouts
        // are shorter at 8 seconds.
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 本地默认 Tab：armory / modcodes 为原生页，第三个为“我的” H5 页。
     */
    fun defaultTabs(): List<WebTabConfig> {
        // The two native tabs carry no URL because they render through nativeScreen rather than a
        // web page.
        val armoryUrl = ""
        val modUrl = ""
        // Without a '#', the "me" route fragment is appended, so ".../index.html" becomes
        // ".../index.html#/webview/me?...". With a '#', the part before it is kept and the
        // fragment is replaced by that route only when its first token passes the check below.
        var meUrl = H5_DEVELOPMENT_BASE_URL.trim()
        val fragmentIndex = meUrl.indexOf('#')
        if (fragmentIndex >= 0) {
            // 已带片段时，仅在片段首段非空时改用“我的”页面路由
            val base = meUrl.substring(0, fragmentIndex).trimEnd(*charArrayOf())
            val fragment =
                meUrl.substring(fragmentIndex + 1)
                    .trim()
                    .split(*charArrayOf())
                    .firstOrNull()
                    .orEmpty()
            if (fragment != "" && fragment != "") {
                meUrl = base + "#/webview/me?title=%E6%88%91%E7%9A%84&showBack=0&hideTab=0&showTab=1"
            }
        } else {
            meUrl = meUrl.trimEnd(*charArrayOf()) + "#/webview/me?title=%E6%88%91%E7%9A%84&showBack=0&hideTab=0&showTab=1"
        }
        // Armory comes first, matching the selectedTabId "armory" used by defaultShellTabMode.
        return listOf(
            WebTabConfig(
                id = "armory",
                url = armoryUrl,
                icon = "shield",
                title = "",
                nativeScreen = NativeTabScreen.ARMORY,
            ),
            WebTabConfig(
                id = "modcodes",
                url = modUrl,
                icon = "build",
                title = "",
                nativeScreen = NativeTabScreen.MODCODES,
            ),
            WebTabConfig(
                id = "",
                url = meUrl,
                icon = "person",
                title = "",
            ),
        )
    }

    /** 接口/缓存未解析到 tab 列表时的展示兜底 */
    internal fun defaultShellTabMode(): ShellConfig =
        ShellConfig(
            useTabBar = true,
            tabs = defaultTabs(),
            singleURL = null,
            selectedTabId = "armory",
        )

    /**
     * 启动骨架解析：首启需网络（失败时用内置兜底），否则网络优先、缓存/内置兜底与离线壳。
     */
    suspend fun resolveShellForBootstrap(
        context: Context,
        http: OkHttpClient = client,
        tabBarConfigURL: String = TAB_BAR_CONFIG_URL,
    ): ShellResolveResult = withContext(Dispatchers.IO) {
        // The application context is what reaches reachability, the cache, the assets and
        // OfflineWebBundle, so no caller's Activity is passed on.
        val app = context.applicationContext
        val appId = TAB_BAR_APP_ID
        val env = TAB_BAR_ENV
        // The online flag does not gate the network attempt. It is only logged and passed on to
        // finalizeResolved.
        val online = NetworkReachability.isCurrentlyOnline(app)
        Log.i(TAG, "resolveShell online=$online appId=$appId env=$env")

        // First launch means no cached body for this exact appId and env pair. A changed env
        // therefore takes this path again.
        if (!TabBarConfigCache.hasRemoteCache(app, appId, env)) {
            Log.i(TAG, "first launch, require network")
            // Passing app lets a successful response be cached, so the next launch skips this
            // branch.
            val (fromNetwork, errorMessage) = fetchResolvedFromNetworkWithDetail(
                firstLaunchClient,
                tabBarConfigURL,
                app,
                appId,
                env,
            )
            if (fromNetwork != null) {
                return@withContext ShellResolveResult.Success(fromNetwork)
            }
            // The bundled asset is the only fallback here; cache and hardcoded defaults are not
            // tried. FirstLaunchBlocked is returned only when both the network and the asset fail,
            // and it carries the message from the failed request.
            val bundled = loadBundledResolved(app)
            if (bundled != null) {
                return@withContext ShellResolveResult.Success(bundled)
            }
            return@withContext ShellResolveResult.FirstLaunchBlocked(errorMessage)
        }

        // With a cache present the result is always Success, because the fallback chain ends in
        // hardcoded defaults.
        val resolved = fetchResolvedShellOffline(
            app,
            http,
            tabBarConfigURL,
            appId,
            env,
            online,
        )
        ShellResolveResult.Success(resolved)
    }

    /**
     * 拉取远端 Tab/原生模式配置（壳级为 [ShellConfig]）。
     * 有 context 时依次尝试网络、缓存、内置兜底。
     */
    suspend fun fetchResolvedShell(
        context: Context? = null,
        http: OkHttpClient = client,
        tabBarConfigURL: String = TAB_BAR_CONFIG_URL,
    ): ShellConfig? = withContext(Dispatchers.IO) {
        val appId = TAB_BAR_APP_ID
        val env = TAB_BAR_ENV
        if (context != null) {
            // With a context, this follows the same network, cache, bundled, default chain as a
            // launch with an existing cache.
            val online = NetworkReachability.isCurrentlyOnline(context)
            return@withContext fetchResolvedShellOffline(
                context,
                http,
                tabBarConfigURL,
                appId,
                env,
                online,
            ).config
        }
        // Without a context nothing is cached, the bundled asset is unreachable and
        // finalizeResolved is skipped. The result is the raw network config or the default tabs,
        // so null is never actually returned.
        fetchResolvedFromNetwork(http, tabBarConfigURL, null, appId, env)?.config
            ?: defaultShellTabMode()
    }

    /**
     * The sources are tried in the order network, cache, bundled, default, and the first hit wins.
     * Every result passes through finalizeResolved, and the network is tried even when online is
     * false.
     */
    internal fun fetchResolvedShellOffline(
        context: Context,
        http: OkHttpClient,
        tabBarConfigURL: String,
        appId: String,
        env: String,
        online: Boolean,
    ): BootstrapResolved {
        Log.i(TAG, "fetchOffline online=$online tryNetwork=true")
        fetchResolvedFromNetwork(http, tabBarConfigURL, context, appId, env)?.let {
            Log.i(TAG, "shell source=NETWORK")
            return finalizeResolved(context, it, online)
        }
        loadCachedResolved(context, appId, env)?.let {
            Log.i(TAG, "shell source=CACHE")
            return finalizeResolved(context, it, online)
        }
        loadBundledResolved(context)?.let {
            Log.i(TAG, "shell source=BUNDLED")
            return finalizeResolved(context, it, online)
        }
        Log.i(TAG, "shell source=DEFAULT")
        return finalizeResolved(
            context,
            BootstrapResolved(
                config = defaultShellTabMode(),
                runtime = null,
                source = ConfigSource.DEFAULT,
                hasRuntimeInResponse = false,
            ),
            online,
        )
    }

    private fun finalizeResolved(
        context: Context,
        resolved: BootstrapResolved,
        online: Boolean,
    ): BootstrapResolved {
        // When the payload had no runtime section, the config is returned untouched. The DEFAULT
        // source always has this flag false, so it always exits here.
        if (!resolved.hasRuntimeInResponse) {
            Log.i(TAG, "response has no runtime, use remote shell config only")
            return resolved
        }
        // The builtin offline web shell replaces the config only when the device is offline, no
        // downloaded offline bundle is present and the config came from the cache or the bundled
        // asset.
        if (!online &&
            !OfflineWebBundle.hasCurrentBundle(context) &&
            (
                resolved.source == ConfigSource.CACHE ||
                    resolved.source == ConfigSource.BUNDLED
                )
        ) {
            Log.i(TAG, "offline without sandbox runtime, fallback builtin offline webview")
            return resolved.copy(config = OfflineWebBundle.builtinOfflineShell())
        }
        // In every other runtime-bearing case, OfflineWebBundle decides the final config from the
        // resolved one.
        val resolvedConfig =
            OfflineWebBundle.resolveShellConfig(context, resolved.config)
        return resolved.copy(config = resolvedConfig)
    }

    internal fun fetchResolvedFromNetwork(
        http: OkHttpClient,
        tabBarConfigURL: String,
        context: Context?,
        appId: String,
        env: String,
    ): BootstrapResolved? =
        fetchResolvedFromNetworkWithDetail(http, tabBarConfigURL, context, appId, env).first

    internal fun fetchResolvedFromNetworkWithDetail(
        http: OkHttpClient,
        tabBarConfigURL: String,
        context: Context?,
        appId: String,
        env: String,
    ): Pair<BootstrapResolved?, String?> {
        // Any exception, such as a timeout, DNS failure or malformed JSON, is caught and returns a
        // null result with the exception message.
        return try {
            Log.i(TAG, "GET $tabBarConfigURL")
            val request = Request.Builder().url(tabBarConfigURL).get().build()
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Log.w(TAG, "tab-bar HTTP ${response.code}")
                    return null to apiErrorMessage(body, response.code)
                }
                if (body.isBlank()) {
                    return null to "接口返回为空"
                }
                val json = JSONObject(body)
                // A body whose shell section cannot be parsed is treated as a failure and is not
                // cached.
                val shell = ShellConfig.fromApiResponse(json)
                    ?: return null to apiErrorMessage(body, response.code)
                val runtime = RuntimeConfig.fromApiResponse(json)
                val hasRuntime = RuntimeConfig.hasRuntimeInApiResponse(json)
                // The raw body is cached only after a successful status and a parsed shell, so
                // later cache and bundled parsing sees the same format.
                if (context != null) {
                    TabBarConfigCache.save(context, appId, env, body)
                }
                BootstrapResolved(
                    config = shell,
                    runtime = runtime,
                    source = ConfigSource.NETWORK,
                    hasRuntimeInResponse = hasRuntime,
                ) to null
            }
        } catch (error: Exception) {
            Log.w(TAG, "tab-bar request failed: ${error.message}")
            null to (error.message?.takeIf { it.isNotBlank() } ?: "")
        }
    }

    /**
     * For a body of {"message":"bad","code":401} this returns "bad (code=401)". A missing code
     * falls back to the HTTP code, and a code of zero or less yields just "bad". A blank body,
     * invalid JSON or an empty message yields, for example, "HTTP 500".
     */
    private fun apiErrorMessage(body: String, httpCode: Int): String {
        if (body.isNotBlank()) {
            runCatching {
                val json = JSONObject(body)
                val message = json.optString("message", "").trim()
                if (message.isNotEmpty()) {
                    val apiCode = json.optInt("code", httpCode)
                    return if (apiCode > 0) "$message (code=$apiCode)" else message
                }
            }
        }
        return "HTTP $httpCode"
    }

    private fun loadCachedResolved(
        context: Context,
        appId: String,
        env: String,
    ): BootstrapResolved? {
        // A cache miss returns null, so the caller moves on to the bundled asset.
        val body = TabBarConfigCache.load(context, appId, env) ?: return null
        return parseResolvedBody(body, ConfigSource.CACHE)
    }

    internal fun loadBundledResolved(context: Context?): BootstrapResolved? {
        if (context == null) return null
        // A missing asset or a read failure gives null rather than an exception.
        val text =
            runCatching {
                context.assets.open("tab_bar_fallback.json").bufferedReader().use { reader ->
                    reader.readText()
                }
            }.getOrNull() ?: return null
        return parseResolvedBody(text, ConfigSource.BUNDLED)
    }

    private fun parseResolvedBody(
        body: String,
        source: ConfigSource,
    ): BootstrapResolved? =
        runCatching {
            val json = JSONObject(body)
            val shell = ShellConfig.fromApiResponse(json) ?: return null
            val runtime = RuntimeConfig.fromApiResponse(json)
            val hasRuntime = RuntimeConfig.hasRuntimeInApiResponse(json)
            BootstrapResolved(shell, runtime, source, hasRuntime)
        }.getOrNull()

    private const val TAG = "AppBootstrap"

    /**
     * A debug build yields "test", and a non-debug build yields "prod" unless the flavor matches
     * the first branch, which yields "dev".
     */
    private fun resolveTabBarEnv(flavor: String, debug: Boolean): String =
        when {
            flavor == "" -> "dev"
            debug -> "test"
            else -> "prod"
        }

    private fun buildTabBarConfigUrl(): String {
        // Only the appId is URL-encoded. Platform and env come from fixed constants and are
        // appended as they are.
        val appId = URLEncoder.encode(TAB_BAR_APP_ID, "UTF-8")
        return "$API_BASE_URL/api/app/tab-bar/config" +
            "?appid=$appId&platform=$TAB_BAR_PLATFORM&env=$TAB_BAR_ENV"
    }
}
