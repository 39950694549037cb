/*
 * Runs the app shell's startup and navigation state. At launch it resolves the shell config and
 * decides how to handle the offline web runtime: a forced download blocks the UI and shows
 * progress, a hot download installs quietly into a pending slot, and otherwise the config is
 * applied at once. Readiness, download progress, the selected tab and tab-bar visibility are
 * published as StateFlows. Each tab has a URL stack and a native overlay stack in two parallel
 * lists, rebuilt whenever the tab list changes. As the NavigationCoordinator, it routes JS bridge
 * calls to per-tab handlers and WebViews that the UI registers, and it turns push payloads into
 * tab, screen or hash-route navigation.
 */
package com.renmetor.bczh.shell

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renmetor.bczh.R
import com.renmetor.bczh.bootstrap.AppBootstrap
import com.renmetor.bczh.bootstrap.BootstrapResolved
import com.renmetor.bczh.bootstrap.ConfigSource
import com.renmetor.bczh.bootstrap.NativeTabScreen
import com.renmetor.bczh.bootstrap.RuntimeConfig
import com.renmetor.bczh.bootstrap.RuntimeUpdateType
import com.renmetor.bczh.bootstrap.ShellConfig
import com.renmetor.bczh.bootstrap.ShellResolveResult
import com.renmetor.bczh.bootstrap.WebTabConfig
import com.renmetor.bczh.runtime.AppRuntime
import com.renmetor.bczh.runtime.navigation.NativeRouteEntry
import com.renmetor.bczh.runtime.navigation.NavigationCoordinator
import com.renmetor.bczh.runtime.network.NetworkReachability
import com.renmetor.bczh.runtime.resource.OfflineWebBundle
import com.renmetor.bczh.runtime.resource.RuntimeInstallTarget
import com.renmetor.bczh.runtime.resource.RuntimePackageDownloader
import com.renmetor.bczh.runtime.router.AppRouter
import com.renmetor.bczh.web.ExternalBrowser
import com.renmetor.bczh.web.HashRouteHelper
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Based on AndroidViewModel, so getApplication supplies the context for string resources, bundle
 * paths and the runtime downloader without keeping an Activity.
 */
class ShellViewModel(application: Application) : AndroidViewModel(application), NavigationCoordinator {
    /**
     * Holds at most one notification-permission event until consumeNotificationPermissionRequest
     * returns it and clears it.
     */
    private var pendingNotificationPermission: NotificationPermissionEvent? = null
    /**
     * Starts as Loading, then becomes AwaitingFirstLaunchNetwork or Ready; the tab lookups further
     * down only act once it is Ready.
     */
    private val _bootstrap = MutableStateFlow<ShellBootstrapState>(ShellBootstrapState.Loading)
    val bootstrap: StateFlow<ShellBootstrapState> = _bootstrap.asStateFlow()
    /**
     * Hidden except during a forced runtime download, which shows Downloading with progress and
     * ends as Hidden or as Failed with a message.
     */
    private val _runtimeDownload = MutableStateFlow<RuntimeDownloadState>(RuntimeDownloadState.Hidden)
    val runtimeDownload: StateFlow<RuntimeDownloadState> = _runtimeDownload.asStateFlow()

    /**
     * Set only by runForceRuntimeUpdate and cleared on success, so retryRuntimeDownload does
     * something only after a forced download has started and not yet succeeded.
     */
    private var pendingRuntimeRetry: BootstrapResolved? = null

    /** JS 桥下发后覆盖 bootstrap 中的 Tab 列表 */
    private val _tabsOverride = MutableStateFlow<List<WebTabConfig>?>(null)
    /**
     * When non-null it replaces the config's tabs in effectiveTabs; only setTabsFromBridge assigns
     * it, and always with a non-empty list.
     */
    val tabsOverride: StateFlow<List<WebTabConfig>?> = _tabsOverride.asStateFlow()

    /**
     * Index into both effectiveTabs and tabStacks; defaults to the first tab.
     */
    private val _selectedTabIndex = MutableStateFlow(0)
    val selectedTabIndex: StateFlow<Int> = _selectedTabIndex.asStateFlow()

    private val _tabBarHidden = MutableStateFlow(false)
    val tabBarHidden: StateFlow<Boolean> = _tabBarHidden.asStateFlow()

    /** 每个 Tab 独立的页面 URL 栈 */
    val tabStacks = mutableStateListOf<SnapshotStateList<String>>()

    /** 每个 Tab 上叠加的原生页栈 */
    val nativeOverlayStacks = mutableStateListOf<SnapshotStateList<NativeRouteEntry>>()

    /**
     * Keyed by tab index and filled by the UI; these are plain maps, so changes to them trigger no
     * recomposition.
     */
    private val backHandlers = mutableMapOf<Int, (WebView) -> Unit>()
    private val pushHandlers = mutableMapOf<Int, (String) -> Unit>()
    private val h5RouteListeners = mutableMapOf<Int, (String) -> Unit>()
    /**
     * Snapshot state, so composables that read it see registrations; postWebEvent and the push
     * retry loops poll it until a tab's WebView appears.
     */
    private val webViewRefs = mutableStateMapOf<Int, WebView>()

    /**
     * Both values are kept as the raw strings the bridge sent, and whoever reads them does the
     * parsing.
     */
    data class WebRuntimeOverrides(
        val safeAreaColorRaw: String? = null,
        val ignoreSafeAreaEdgesRaw: String? = null,
    )

    /** H5 运行期下发的安全区覆盖，按 Tab 保存 */
    private val webRuntimeOverrides = mutableStateMapOf<Int, WebRuntimeOverrides>()

    fun webRuntimeOverridesForTab(tabIndex: Int): WebRuntimeOverrides? =
        webRuntimeOverrides[tabIndex]

    /**
     * Copies the existing entry so that an ignore-edges override already set for the tab survives.
     */
    override fun setRuntimeSafeAreaColor(tabIndex: Int, colorRaw: String) {
        val current = webRuntimeOverrides[tabIndex] ?: WebRuntimeOverrides()
        webRuntimeOverrides[tabIndex] = current.copy(safeAreaColorRaw = colorRaw)
    }

    /**
     * A blank edge list clears only the edge override, and the entry is removed when no color is
     * left either. Example: {color="#fff", edges="top"} plus "  " gives {color="#fff",
     * edges=null}, while {null, "top"} plus "" removes the entry, so webRuntimeOverridesForTab
     * returns null.
     */
    override fun setRuntimeIgnoreSafeArea(tabIndex: Int, edgesRaw: String) {
        val trimmed = edgesRaw.trim()
        val current = webRuntimeOverrides[tabIndex] ?: WebRuntimeOverrides()
        if (trimmed.isEmpty()) {
            val next = current.copy(ignoreSafeAreaEdgesRaw = null)
            if (next.safeAreaColorRaw == null) webRuntimeOverrides.remove(tabIndex)
            else webRuntimeOverrides[tabIndex] = next
        } else {
            webRuntimeOverrides[tabIndex] = current.copy(ignoreSafeAreaEdgesRaw = trimmed)
        }
    }

    /** Web 选图事件队列 */
    private val pickBusy = AtomicBoolean(false)
    /**
     * The extra buffer lets the non-suspending tryEmit in submitPickImage succeed while a
     * collector is still busy.
     */
    private val _pickImageEvents = MutableSharedFlow<PickImageEvent>(extraBufferCapacity = 64)
    val pickImageEvents: SharedFlow<PickImageEvent> = _pickImageEvents.asSharedFlow()

    /** 安装 APK 事件队列 */
    private val updateAppBusy = AtomicBoolean(false)
    private val _updateAppEvents = MutableSharedFlow<UpdateAppEvent>(extraBufferCapacity = 8)
    val updateAppEvents: SharedFlow<UpdateAppEvent> = _updateAppEvents.asSharedFlow()

    /** Web 保存图片事件队列 */
    private val saveImageBusy = AtomicBoolean(false)
    private val _saveImageEvents = MutableSharedFlow<SaveImageEvent>(extraBufferCapacity = 8)
    val saveImageEvents: SharedFlow<SaveImageEvent> = _saveImageEvents.asSharedFlow()

    /** 提交保存图片事件；已有进行中的请求时返回 false */
    fun submitSaveImage(event: SaveImageEvent): Boolean {
        // compareAndSet claims the slot atomically, so only one of two concurrent callers gets
        // through. The flag stays set after a successful emit until releaseSaveImageBusy is
        // called, so the consumer must release it when done or later submits keep returning false.
        if (!saveImageBusy.compareAndSet(false, true)) return false
        // If the emit is rejected, the slot is freed again so this failure does not block later
        // requests.
        if (!_saveImageEvents.tryEmit(event)) {
            saveImageBusy.set(false)
            return false
        }
        return true
    }

    fun releaseSaveImageBusy() {
        saveImageBusy.set(false)
    }

    /** The save waiting on the storage permission dialog; kept here so it outlives the activity. */
    val pendingSaveImageRequest = AtomicReference<SaveImageEvent?>(null)

    /** Web 通知权限请求事件队列 */
    private val _notificationPermissionEvents = MutableSharedFlow<NotificationPermissionEvent>(extraBufferCapacity = 8)
    val notificationPermissionEvents: SharedFlow<NotificationPermissionEvent> =
        _notificationPermissionEvents.asSharedFlow()

    /** 提交更新安装事件；已有进行中的请求时返回 false */
    fun submitUpdateApp(event: UpdateAppEvent): Boolean {
        // Uses the same claim-then-emit pattern as submitSaveImage; releaseUpdateAppBusy frees the
        // slot.
        if (!updateAppBusy.compareAndSet(false, true)) return false
        if (!_updateAppEvents.tryEmit(event)) {
            updateAppBusy.set(false)
            return false
        }
        return true
    }

    fun releaseUpdateAppBusy() {
        updateAppBusy.set(false)
    }

    /** 提交选图事件；已有进行中的请求时返回 false */
    fun submitPickImage(event: PickImageEvent): Boolean {
        // Uses the same claim-then-emit pattern, freed by releasePickImageBusy.
        if (!pickBusy.compareAndSet(false, true)) return false
        if (!_pickImageEvents.tryEmit(event)) {
            pickBusy.set(false)
            return false
        }
        return true
    }

    fun releasePickImageBusy() {
        pickBusy.set(false)
    }

    /**
     * No busy flag here: it returns the result of tryEmit, so several requests can queue up to the
     * buffer size.
     */
    fun submitNotificationPermission(event: NotificationPermissionEvent): Boolean =
        _notificationPermissionEvents.tryEmit(event)

    /**
     * Overwrites any event held earlier.
     */
    fun holdNotificationPermissionRequest(event: NotificationPermissionEvent) {
        pendingNotificationPermission = event
    }

    /**
     * Returns the held event and clears it, so each held event is handed out once and null is
     * returned when nothing is held.
     */
    fun consumeNotificationPermissionRequest(): NotificationPermissionEvent? =
        pendingNotificationPermission.also { pendingNotificationPermission = null }

    /**
     * Each call launches a new coroutine, and retryBootstrap simply calls this again.
     */
    fun startBootstrap() {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // This runs before the config is resolved, so its tab URLs are rewritten to a bundle
            // promoted now, and the needsUpdate check sees the bundle as it stands after any
            // pending package is applied. HOT downloads install into that pending target.
            OfflineWebBundle.applyPendingOnColdStart(app)
            // Resetting both flows makes a retry show the loading state again and hides any
            // earlier download error.
            _bootstrap.value = ShellBootstrapState.Loading
            _runtimeDownload.value = RuntimeDownloadState.Hidden

            // FirstLaunchBlocked carries an optional detail string, which picks both the title and
            // the message.
            when (val resolved = AppBootstrap.resolveShellForBootstrap(app)) {
                is ShellResolveResult.FirstLaunchBlocked -> {
                    _bootstrap.value = ShellBootstrapState.AwaitingFirstLaunchNetwork(
                        title = blockTitleForFirstLaunch(resolved.detail),
                        message = blockMessageForFirstLaunch(resolved.detail),
                    )
                }
                is ShellResolveResult.Success -> handleBootstrapResolved(app, resolved.resolved)
            }
        }
    }

    fun retryBootstrap() {
        startBootstrap()
    }

    /**
     * Reuses the BootstrapResolved from the failed attempt, so the same config and runtime are
     * tried again.
     */
    fun retryRuntimeDownload() {
        val resolved = pendingRuntimeRetry ?: return
        viewModelScope.launch {
            runForceRuntimeUpdate(resolved)
        }
    }

    /**
     * Decision tree: with no runtime, the sandbox is cleared and the config applied. If no update
     * is needed, the config is applied. FORCE shows the config only after the download succeeds.
     * HOT applies the config now and downloads into the pending slot. NONE applies the config.
     */
    private suspend fun handleBootstrapResolved(app: Application, resolved: BootstrapResolved) {
        if (!resolved.hasRuntimeInResponse) {
            // 无 runtime：丢弃 sandbox 离线包，直接应用配置
            OfflineWebBundle.clearSandbox(app)
            Log.i(TAG, "no runtime in response, skip sandbox offline bundle")
            applyBootstrapConfig(resolved.config)
            return
        }
        val runtime = resolved.runtime
        if (!shouldRunRuntimeUpdate(resolved)) {
            Log.i(TAG, "skip runtime update source=${resolved.source}")
            applyBootstrapConfig(resolved.config)
            return
        }
        // runtime is non-null here because shouldRunRuntimeUpdate returns false when it is null.
        when (runtime!!.updateType) {
            RuntimeUpdateType.FORCE -> runForceRuntimeUpdate(resolved)
            RuntimeUpdateType.HOT -> {
                applyBootstrapConfig(resolved.config)
                launchHotRuntimeDownload(runtime)
            }
            RuntimeUpdateType.NONE -> applyBootstrapConfig(resolved.config)
        }
    }

    /**
     * True only when a runtime is present and enabled, needsUpdate reports a version or md5
     * mismatch, and the device is not offline with a CACHE or BUNDLED config. Example: offline
     * with a CACHE config gives false even when the bundle is outdated, while offline with another
     * source still gives true.
     */
    private fun shouldRunRuntimeUpdate(resolved: BootstrapResolved): Boolean {
        if (!resolved.hasRuntimeInResponse) return false
        val runtime = resolved.runtime ?: return false
        if (!runtime.isEnabled) return false
        val app = getApplication<Application>()
        if (!OfflineWebBundle.needsUpdate(app, runtime.version, runtime.md5)) {
            Log.i(TAG, "runtime already latest version=${runtime.version}")
            return false
        }
        if (!NetworkReachability.isCurrentlyOnline(app) &&
            (resolved.source == ConfigSource.CACHE || resolved.source == ConfigSource.BUNDLED)
        ) {
            Log.i(TAG, "offline cache bootstrap, skip runtime download")
            return false
        }
        return true
    }

    private suspend fun runForceRuntimeUpdate(resolved: BootstrapResolved) {
        val runtime = resolved.runtime ?: return
        pendingRuntimeRetry = resolved
        // The total starts at -1 because the size is not known yet. The callback gives a fraction
        // only when the total is positive: 512 of 2048 gives 0.25, and an unknown total gives 0.
        // It runs on the IO dispatcher, and writing to a StateFlow from there is allowed.
        _runtimeDownload.value = RuntimeDownloadState.Downloading(0f, 0L, -1L)

        val app = getApplication<Application>()
        val result = withContext(Dispatchers.IO) {
            RuntimePackageDownloader.downloadAndInstall(
                context = app,
                runtime = runtime,
                target = RuntimeInstallTarget.CURRENT,
            ) { downloaded, total ->
                val progress = if (total > 0) downloaded.toFloat() / total.toFloat() else 0f
                _runtimeDownload.value = RuntimeDownloadState.Downloading(progress, downloaded, total)
            }
        }

        // On success, the config is resolved again against the bundle just installed, so tab URLs
        // point into it, and pooled WebViews are torn down before it is applied. On failure,
        // pendingRuntimeRetry stays set so the retry button works, and a blank message falls back
        // to the "download_failed" key.
        result.fold(
            onSuccess = {
                _runtimeDownload.value = RuntimeDownloadState.Hidden
                pendingRuntimeRetry = null
                val cfg = OfflineWebBundle.resolveShellConfig(app, resolved.config)
                reloadAllWebViewsAfterRuntimeSwitch(cfg)
                applyBootstrapConfig(cfg)
            },
            onFailure = { e ->
                _runtimeDownload.value = RuntimeDownloadState.Failed(
                    e.message?.takeIf { it.isNotBlank() } ?: "download_failed",
                )
            },
        )
    }

    /**
     * Runs on IO and ignores progress. Installing to PENDING leaves the running bundle untouched,
     * and applyPendingOnColdStart promotes it on a later startBootstrap. A failure is only logged.
     */
    private fun launchHotRuntimeDownload(runtime: RuntimeConfig) {
        viewModelScope.launch(Dispatchers.IO) {
            Log.i(TAG, "hot runtime download start version=${runtime.version}")
            RuntimePackageDownloader.downloadAndInstall(
                context = getApplication(),
                runtime = runtime,
                target = RuntimeInstallTarget.PENDING,
            ) { _, _ -> }
                .onSuccess {
                    Log.i(TAG, "hot runtime pending ready")
                }
                .onFailure { e -> Log.w(TAG, "hot runtime failed: ${e.message}") }
        }
    }

    /**
     * Destroys every pooled WebView and forgets their references, then resets the stacks to the
     * new root URLs so each tab loads from the new bundle. In single-page mode the root stack is
     * replaced or created, and nothing happens when singleURL is null.
     */
    private fun reloadAllWebViewsAfterRuntimeSwitch(cfg: ShellConfig) {
        AppRuntime.webViewManager.destroyAll()
        webViewRefs.clear()
        if (cfg.useTabBar) {
            ensureStacksForConfig(cfg, force = true)
        } else {
            val url = cfg.singleURL ?: return
            if (tabStacks.isEmpty()) {
                tabStacks.add(mutableStateListOf(url))
                nativeOverlayStacks.add(mutableStateListOf())
            } else {
                tabStacks[0].clear()
                tabStacks[0].add(url)
            }
        }
    }

    /** The pooled WebViews' bridges act on this model, so they go with it. */
    override fun onCleared() {
        AppRuntime.webViewManager.destroyAll()
    }

    /**
     * Chooses the config-missing title when the detail matches isConfigMissingError, and the
     * network-required title otherwise.
     */
    private fun blockTitleForFirstLaunch(detail: String?): String {
        val app = getApplication<Application>()
        return if (isConfigMissingError(detail)) {
            app.getString(R.string.bootstrap_config_missing_title)
        } else {
            app.getString(R.string.bootstrap_network_required_title)
        }
    }

    /**
     * For a missing config, the detail is appended on a new line after the fixed message.
     * Otherwise a non-blank detail replaces the default message completely.
     */
    private fun blockMessageForFirstLaunch(detail: String?): String {
        val app = getApplication<Application>()
        if (isConfigMissingError(detail)) {
            var message = app.getString(R.string.bootstrap_config_missing_message)
            if (!detail.isNullOrBlank()) {
                message += "\n" + detail
            }
            return message
        }
        if (!detail.isNullOrBlank()) return detail
        return app.getString(R.string.bootstrap_network_required_message)
    }

    /**
     * A plain substring test on the detail text; a null or blank detail never counts as a missing
     * config.
     */
    private fun isConfigMissingError(detail: String?): Boolean {
        if (detail.isNullOrBlank()) return false
        return detail.contains("404") ||
            detail.contains("配置不存在") ||
            detail.contains("配置未") ||
            detail.contains("code=404")
    }

    /**
     * The stacks are rebuilt before Ready is published, so the UI reacting to Ready finds one
     * stack per tab. The selection then comes from the config.
     */
    private fun applyBootstrapConfig(cfg: ShellConfig) {
        ensureStacksForConfig(cfg, force = true)
        _bootstrap.value = ShellBootstrapState.Ready(cfg)
        applySelectedFromConfig(cfg)
    }

    /**
     * Indexes outside tabStacks are ignored. The index is stored even before Ready, and selecting
     * a native tab always shows the tab bar again.
     */
    override fun selectTab(index: Int) {
        if (index !in tabStacks.indices) return
        _selectedTabIndex.value = index
        val ready = bootstrap.value as? ShellBootstrapState.Ready ?: return
        val cfg = ready.config
        val tab = effectiveTabs(cfg).getOrNull(index) ?: return
        if (tab.isNative) {
            setTabBarHidden(false)
        }
    }

    /**
     * 切换到 id=home 的底部 Tab（找不到时取第一个），并显示 TabBar。
     */
    fun selectHomeTab(): Boolean {
        val ready = bootstrap.value as? ShellBootstrapState.Ready ?: return false
        val cfg = ready.config
        if (!cfg.useTabBar) return false
        val tabs = effectiveTabs(cfg)
        // A missing home id gives -1, which becomes 0. The index must also be valid in tabStacks;
        // otherwise the call returns false, as it does before Ready or without a tab bar.
        val raw = tabs.indexOfFirst { it.stableId() == "home" }.takeIf { it >= 0 } ?: 0
        val idx = raw.takeIf { it in tabStacks.indices } ?: return false
        selectTab(idx)
        setTabBarHidden(false)
        return true
    }

    override fun setTabBarHidden(hidden: Boolean) {
        _tabBarHidden.value = hidden
    }

    /**
     * Replaces any handlers already registered for the same tab.
     */
    fun registerBridgeHandlers(
        tabIndex: Int,
        onBack: (WebView) -> Unit,
        onPush: (String) -> Unit,
    ) {
        backHandlers[tabIndex] = onBack
        pushHandlers[tabIndex] = onPush
    }

    fun unregisterBridgeHandlers(tabIndex: Int) {
        backHandlers.remove(tabIndex)
        pushHandlers.remove(tabIndex)
    }

    /**
     * Does nothing when no push handler is registered for the tab.
     */
    override fun push(tabIndex: Int, url: String) {
        pushHandlers[tabIndex]?.invoke(url)
    }

    /**
     * Pads both stack lists so the index is valid even beyond the current tabs, then hides the tab
     * bar while a native page is on top.
     */
    override fun pushNative(tabIndex: Int, screen: NativeTabScreen, params: JSONObject?) {
        ensureNativeOverlaySlot(tabIndex)
        nativeOverlayStacks[tabIndex].add(NativeRouteEntry(screen = screen, params = params))
        _tabBarHidden.value = true
    }

    /**
     * Removes the top overlay and shows the tab bar again once the last one is gone. It returns
     * false when there is nothing to pop, so requestBack moves on to web back.
     */
    fun popNativeOverlay(tabIndex: Int): Boolean {
        val stack = nativeOverlayStacks.getOrNull(tabIndex) ?: return false
        if (stack.isEmpty()) return false
        stack.removeAt(stack.lastIndex)
        if (stack.isEmpty()) {
            _tabBarHidden.value = false
        }
        return true
    }

    fun hasNativeOverlay(tabIndex: Int): Boolean =
        nativeOverlayStacks.getOrNull(tabIndex)?.isNotEmpty() == true

    fun registerWebView(tabIndex: Int, webView: WebView) {
        webViewRefs[tabIndex] = webView
    }

    fun unregisterWebView(tabIndex: Int) {
        webViewRefs.remove(tabIndex)
    }

    /**
     * The event name is quoted as a JSON string literal, and the data is embedded as JSON text or
     * the literal null. Example: event "a" with {"x":1} gives detail {event:"a", data:{"x":1}}.
     * post moves evaluateJavascript onto the WebView's thread, and nothing is sent when the tab
     * has no registered WebView.
     */
    override fun postWebEvent(tabIndex: Int, event: String, data: JSONObject?) {
        val wv = webViewRefs[tabIndex] ?: return
        val eventLiteral = JSONObject.quote(event)
        val dataLiteral = data?.toString() ?: "null"
        val script =
            """
            (function(){
              try {
                window.dispatchEvent(new CustomEvent('NativeShellEvent', {
                  detail: { event: $eventLiteral, data: $dataLiteral }
                }));
              } catch (e) {}
            })();
            """.trimIndent()
        wv.post {
            wv.evaluateJavascript(script, null)
        }
    }

    /**
     * Back goes first to a native overlay, then to the tab's web back handler, using the given
     * WebView or the registered one. Nothing happens when neither exists.
     */
    override fun requestBack(tabIndex: Int, webView: WebView?) {
        if (popNativeOverlay(tabIndex)) return
        val wv = webView ?: webViewRefs[tabIndex] ?: return
        backHandlers[tabIndex]?.invoke(wv)
    }

    /** 单页模式：仅在还没有栈时创建根栈 */
    fun initSinglePageHost(rootUrl: String) {
        // The overlay list gets an entry too, so both lists stay the same length.
        if (tabStacks.isEmpty()) {
            tabStacks.add(mutableStateListOf(rootUrl))
            nativeOverlayStacks.add(mutableStateListOf())
        }
    }

    override fun openExternal(url: String?) {
        ExternalBrowser.open(getApplication(), url)
    }

    /**
     * Passing null unregisters the tab's listener.
     */
    override fun registerH5RouteListener(tabIndex: Int, listener: ((String) -> Unit)?) {
        if (listener == null) {
            h5RouteListeners.remove(tabIndex)
        } else {
            h5RouteListeners[tabIndex] = listener
        }
    }

    override fun notifyH5RouteChanged(tabIndex: Int, url: String) {
        h5RouteListeners[tabIndex]?.invoke(url)
    }

    /**
     * Replaces the tab's history with the one URL. A non-blank selectedTabId is looked up only
     * once Ready and sets the index directly, without selectTab's bounds check or its tab-bar
     * handling; an unknown id leaves the selection unchanged.
     */
    override fun resetWebFromBridge(tabIndex: Int, url: String, selectedTabId: String?) {
        val stack = tabStacks.getOrNull(tabIndex) ?: return
        stack.clear()
        stack.add(url)
        if (!selectedTabId.isNullOrBlank()) {
            val ready = bootstrap.value as? ShellBootstrapState.Ready ?: return
            val cfg = ready.config
            val idx = effectiveTabs(cfg).indexOfFirst { it.stableId() == selectedTabId }
            if (idx >= 0) _selectedTabIndex.value = idx
        }
    }

    /** 用 JS 桥下发的 Tab 列表覆盖配置，并重建各 Tab 栈与当前选中项 */
    override fun setTabsFromBridge(params: Any?) {
        val ready = bootstrap.value as? ShellBootstrapState.Ready ?: return
        val cfg = ready.config
        if (!cfg.useTabBar) return

        val json = params as? JSONObject ?: return
        // Accepts a JSON string under tabsJson or an array under tabs, and tabsJson wins when both
        // are present. A blank, malformed or missing value leaves everything unchanged.
        val arr = when {
            json.has("tabsJson") -> {
                val raw = json.optString("tabsJson", "").trim()
                if (raw.isEmpty()) return
                runCatching { JSONArray(raw) }.getOrNull() ?: return
            }
            json.has("tabs") -> json.optJSONArray("tabs") ?: return
            else -> return
        }
        val parsed = ShellConfig.tabsFromJsonArray(arr)
        // An empty parse is ignored, so the bridge can never clear every tab.
        if (parsed.isEmpty()) return

        _tabsOverride.value = parsed
        rebuildStacksForTabs(parsed)

        val selectedId = json.optString("selectedId", "").trim()
        if (selectedId.isNotEmpty()) {
            // An id that matches no new tab falls back to the first, like a missing id.
            val idx = parsed.indexOfFirst { it.stableId() == selectedId }
            _selectedTabIndex.value = idx.coerceAtLeast(0)
        } else {
            _selectedTabIndex.value = 0
        }
    }

    /**
     * Once set, the bridge override wins; otherwise the config's tabs are used, or an empty list
     * when they are null.
     */
    fun effectiveTabs(config: ShellConfig): List<WebTabConfig> =
        _tabsOverride.value ?: config.tabs.orEmpty()

    /**
     * The app's own pages: local files (the offline bundle) and pages on the host of a configured
     * tab or single page. Only these may use the JS bridge.
     */
    fun isAppPage(url: String?): Boolean {
        // A null URL is never an app page.
        val uri = Uri.parse(url ?: return false)
        if (uri.scheme == "file") return true
        val cfg = (bootstrap.value as? ShellBootstrapState.Ready)?.config ?: return false
        val appUrls = effectiveTabs(cfg).map { it.url } + cfg.singleURL.orEmpty()
        // Only hosts are compared, not scheme, port or path. A page on host h matches any tab or
        // single URL whose host is h, a non-file URL with no host is rejected, and before Ready
        // only file URLs pass.
        return !uri.host.isNullOrEmpty() && appUrls.any { Uri.parse(it).host == uri.host }
    }

    /**
     * 按推送 payload 导航：原生页（screen）、链接（url）或 H5 路由（path）。
     */
    fun navigateFromPushPayload(config: ShellConfig, payload: JSONObject) {
        // The tab is chosen first, so the steps below act on it; an unknown tabId keeps the
        // current selection.
        val tabId = payload.optString("tabId").trim()
        if (tabId.isNotEmpty()) {
            val idx = effectiveTabs(config).indexOfFirst { it.stableId() == tabId }
            if (idx >= 0) selectTab(idx)
        }
        // Read after the selectTab above, so it reflects the tab named in the payload.
        val tabIndex = _selectedTabIndex.value

        val screen = NativeTabScreen.fromJson(payload.optString("screen", "").trim())
        if (screen != null) {
            // The whole payload becomes the screen params. A screen takes priority over url, and
            // url over path.
            pushNative(tabIndex, screen, payload)
            postPushOpenEvent(tabIndex, payload)
            return
        }

        val pushUrl = payload.optString("url", "").trim()
        if (pushUrl.isNotEmpty()) {
            // Passes the tab's current WebView, which may still be null.
            AppRouter.open(getApplication(), pushUrl, tabIndex, this, webViewRefs[tabIndex])
            postPushOpenEvent(tabIndex, payload)
            return
        }

        val hashPath = payload.optString("path", "").trim()
        if (hashPath.isEmpty()) return

        val base = resolveH5BaseForTab(tabIndex, config) ?: return
        val hashPart = buildHashPathWithQuery(hashPath, payload)
        // Any fragment in the base is replaced. Example: base "index.html#/home" with path
        // "orders?id=1" and an extra key k=v gives "index.html#/orders?id=1&k=v".
        val fullUrl = if (base.contains("#")) {
            base.substringBefore("#") + "#" + hashPart
        } else {
            base + "#" + hashPart
        }
        openWebUrlForPush(tabIndex, fullUrl)
        postPushOpenEvent(tabIndex, payload)
    }

    /**
     * Replaces the tab's root when it has a stack and falls back to the push handler otherwise.
     * The forced hash navigation then covers a WebView that already shows the same page and
     * differs only in its fragment.
     */
    private fun openWebUrlForPush(tabIndex: Int, fullUrl: String) {
        val stack = tabStacks.getOrNull(tabIndex)
        if (stack != null) {
            stack.clear()
            stack.add(fullUrl)
        } else {
            push(tabIndex, fullUrl)
        }
        scheduleForceHashNavigation(tabIndex, fullUrl)
        Log.i(TAG, "pushNavigate tab=$tabIndex url=$fullUrl")
    }

    /** 等待目标 Tab 的 WebView 注册后强制跳转 hash 路由，最多尝试 20 次 */
    private fun scheduleForceHashNavigation(tabIndex: Int, fullUrl: String) {
        // A URL without a fragment needs no forced hash step.
        val frag = HashRouteHelper.fragmentFromUrl(fullUrl) ?: return
        HashRouteHelper.rememberFragment(tabIndex, fullUrl)
        viewModelScope.launch {
            // Polls up to 20 times at 300 ms intervals, so it waits at most about 5.7 s (19
            // delays) for the WebView to register.
            repeat(PUSH_OPEN_EVENT_RETRY) { attempt ->
                val wv = webViewRefs[tabIndex]
                if (wv != null) {
                    // Changes only the hash when the loaded page allows it, and otherwise loads
                    // the full URL.
                    if (HashRouteHelper.canHashNavigateOnly(wv, fullUrl)) {
                        HashRouteHelper.applyHashRouteForce(wv, frag)
                    } else {
                        HashRouteHelper.loadFullUrl(wv, fullUrl, tabIndex)
                    }
                    return@launch
                }
                if (attempt < PUSH_OPEN_EVENT_RETRY - 1) delay(PUSH_OPEN_EVENT_RETRY_MS)
            }
        }
    }

    /** 向目标 Tab 的 WebView 派发 notification.open */
    private fun postPushOpenEvent(tabIndex: Int, payload: JSONObject) {
        // Uses the same polling as the hash navigation; if the WebView does not register within
        // the attempts, no event is sent.
        viewModelScope.launch {
            repeat(PUSH_OPEN_EVENT_RETRY) { attempt ->
                if (webViewRefs[tabIndex] != null) {
                    postWebEvent(tabIndex, PUSH_OPEN_EVENT, payload)
                    return@launch
                }
                if (attempt < PUSH_OPEN_EVENT_RETRY - 1) {
                    delay(PUSH_OPEN_EVENT_RETRY_MS)
                }
            }
        }
    }

    private fun buildHashPathWithQuery(path: String, payload: JSONObject): String {
        // Adds a leading slash, keeps the path's own query and appends the payload extras after
        // it. Example: "a?x=1" with extra "k=v" gives "/a?x=1&k=v", and "a" with no extras gives
        // "/a".
        val normalized = if (path.startsWith("/")) path else "/$path"
        val basePath = normalized.substringBefore('?')
        val existingQuery = normalized.substringAfter('?', "")
        val extraQuery = buildPushExtraQuery(payload, reservedPushKeys)
        return when {
            existingQuery.isNotEmpty() && extraQuery.isNotEmpty() ->
                "$basePath?$existingQuery&$extraQuery"
            existingQuery.isNotEmpty() -> "$basePath?$existingQuery"
            extraQuery.isNotEmpty() -> "$basePath?$extraQuery"
            else -> basePath
        }
    }

    /**
     * Follows the key order of JSONObject.keys. Reserved keys and blank values are skipped, and
     * optString turns numbers and nested objects into text. Keys and values are URL-encoded as
     * UTF-8, so spaces become "+".
     */
    private fun buildPushExtraQuery(payload: JSONObject, reserved: Set<String>): String {
        val parts = mutableListOf<String>()
        val keys = payload.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key in reserved) continue
            val value = payload.optString(key, "").trim()
            if (value.isEmpty()) continue
            parts.add(
                URLEncoder.encode(key, StandardCharsets.UTF_8) +
                    "=" +
                    URLEncoder.encode(value, StandardCharsets.UTF_8),
            )
        }
        return parts.joinToString("&")
    }

    /**
     * Fallback order: the web tab's URL at this index (native tabs are skipped), then singleURL,
     * then the development base when it is not blank. A null result makes navigateFromPushPayload
     * stop.
     */
    private fun resolveH5BaseForTab(tabIndex: Int, config: ShellConfig): String? {
        val tabUrl = effectiveTabs(config).getOrNull(tabIndex)
            ?.takeIf { !it.isNative }
            ?.url
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        tabUrl?.let { return it }

        config.singleURL?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

        return AppBootstrap.H5_DEVELOPMENT_BASE_URL.takeIf { it.isNotBlank() }
    }

    private fun ensureStacksForConfig(cfg: ShellConfig, force: Boolean) {
        // Acts only with a tab bar and non-empty config tabs, so single-page stacks are left
        // alone. It reads cfg.tabs rather than the bridge override.
        if (cfg.useTabBar && cfg.tabs.orEmpty().isNotEmpty()) {
            // force rebuilds every time; otherwise the stacks are built only when none exist yet.
            if (force || tabStacks.isEmpty()) {
                rebuildStacksForTabs(cfg.tabs.orEmpty())
            }
        }
    }

    /**
     * Throws away all history and overlays and builds one entry per tab in both lists. Native tabs
     * get an empty URL stack.
     */
    private fun rebuildStacksForTabs(tabs: List<WebTabConfig>) {
        tabStacks.clear()
        nativeOverlayStacks.clear()
        for (tab in tabs) {
            tabStacks.add(
                if (tab.isNative) {
                    mutableStateListOf()
                } else {
                    mutableStateListOf(tab.url)
                },
            )
            nativeOverlayStacks.add(mutableStateListOf())
        }
    }

    /**
     * Example: tabIndex 3 with two entries in each list adds two to each, reaching size 4.
     */
    private fun ensureNativeOverlaySlot(tabIndex: Int) {
        while (nativeOverlayStacks.size <= tabIndex) {
            nativeOverlayStacks.add(mutableStateListOf())
        }
        while (tabStacks.size <= tabIndex) {
            tabStacks.add(mutableStateListOf())
        }
    }

    /**
     * Reads cfg.tabs, not the override. A blank or unknown selectedTabId selects index 0.
     */
    private fun applySelectedFromConfig(cfg: ShellConfig) {
        if (!cfg.useTabBar) return
        val tabs = cfg.tabs.orEmpty()
        val selectedId = cfg.selectedTabId
        if (selectedId.isNullOrBlank()) {
            _selectedTabIndex.value = 0
            return
        }
        val idx = tabs.indexOfFirst { it.stableId() == selectedId }
        _selectedTabIndex.value = if (idx >= 0) idx else 0
    }

    private companion object {
        const val TAG = "ShellViewModel"

        const val PUSH_OPEN_EVENT = "notification.open"

        /**
         * The polling count and interval are shared by the hash-navigation and open-event loops.
         */
        const val PUSH_OPEN_EVENT_RETRY = 20
        const val PUSH_OPEN_EVENT_RETRY_MS = 300L

        /**
         * Keys used for routing, which buildPushExtraQuery keeps out of the query string.
         */
        val reservedPushKeys = setOf("path", "url", "screen", "tabId")
    }
}
