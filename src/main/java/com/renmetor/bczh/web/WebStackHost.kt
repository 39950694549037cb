/*
 * Hosts one tab's stack of web pages: the last stack entry is loaded into an embedded WebView, and
 * the top bar, back handling and tab-bar visibility come from the current page's WebUIConfig. The
 * system back key, the bridge's back handler and the top-bar button all call one local
 * performBack. Popping the stack raises a flag that is passed to the WebView and reset through its
 * consumed callback. Bridge handlers and the WebView registration held by ShellViewModel for this
 * tab are removed when the tab index or stack list changes, or when the composable leaves.
 */
package com.renmetor.bczh.web

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.renmetor.bczh.shell.ShellViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebStackHost(
    tabIndex: Int,
    stack: SnapshotStateList<String>,
    shellViewModel: ShellViewModel,
    isActiveTab: Boolean,
    modifier: Modifier = Modifier,
    outerBottomBarVisible: Boolean = false,
) {
    // Starts at the stack top but is also overwritten by onUrlChanged, so it can differ from
    // stack.last() and drives the title and buttons. stack.last() requires a non-empty stack,
    // since it throws on an empty list.
    val uiUrl = remember { mutableStateOf(stack.last()) }
    val currentWebView = remember { mutableStateOf<WebView?>(null) }
    val canGoBack = remember { mutableStateOf(false) }
    /** 栈弹出后置为 true，交给 WebView 清除历史 */
    val clearWebHistoryOnLoad = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    // Keyed on tabIndex, so a new tab index resets the baseline size used to detect pops.
    val prevStackSize = remember(tabIndex) { mutableIntStateOf(stack.size) }

    // A push or a pop replaces any URL the WebView reported with the new stack top.
    LaunchedEffect(stack.last(), stack.size) {
        uiUrl.value = stack.last()
    }

    // Catches any shrink of the list, not only pops made by performBack. For example, a size
    // change from 3 to 2 sets the flag, while 2 to 3 only updates the baseline.
    LaunchedEffect(stack.size) {
        if (stack.size < prevStackSize.intValue) {
            clearWebHistoryOnLoad.value = true
        }
        prevStackSize.intValue = stack.size
    }

    val url = uiUrl.value
    val cfg = remember(url) { WebUIConfig.fromUrl(url) }
    val isRoot = stack.size == 1
    val showsBack = showsLeftNavButton(cfg, isRoot, canGoBack.value)
    // performBack outlives this composition (the bridge handler is registered once), so it reads
    // the latest page's config.
    val latestCfg = rememberUpdatedState(cfg)

    // 返回顺序：native overlay → 回首页 → 弹出栈 → WebView 历史返回
    fun performBack() {
        if (shellViewModel.hasNativeOverlay(tabIndex)) {
            shellViewModel.requestBack(tabIndex, currentWebView.value)
            return
        }
        if (latestCfg.value.leftNavAction == WebLeftNavAction.HOME) {
            shellViewModel.selectHomeTab()
            return
        }
        // Removing the top entry recomposes with the previous URL as loadUrl. Setting the flag
        // here means that reload already carries the clear request.
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            clearWebHistoryOnLoad.value = true
            return
        }
        // Reached only with a single stack entry and no overlay or HOME action.
        val v = currentWebView.value
        if (v?.canGoBack() == true) v.goBack()
    }

    // Registered once per key, so the handlers keep this first performBack. It still works because
    // stack, currentWebView and latestCfg are state holders read at call time.
    DisposableEffect(tabIndex, stack) {
        shellViewModel.registerBridgeHandlers(
            tabIndex,
            { _ -> performBack() },
            { url -> stack.add(url) },
        )
        onDispose {
            shellViewModel.unregisterBridgeHandlers(tabIndex)
            shellViewModel.unregisterWebView(tabIndex)
        }
    }

    // 系统返回仅在有 native overlay、leftNavAction=HOME、栈内有多页或 web 可返回时拦截
    val hasNativeOverlay = shellViewModel.hasNativeOverlay(tabIndex)
    // Example: with a BACK action, one stack entry, no web history and no overlay, this is true,
    // so back is not intercepted and falls through to the system.
    val hideBackCondition = !hasNativeOverlay &&
        cfg.leftNavAction != WebLeftNavAction.HOME &&
        stack.size <= 1 && !canGoBack.value
    val backEnabled = isActiveTab && !hideBackCondition
    BackHandler(enabled = backEnabled) {
        performBack()
    }

    val runtimeOverrides = shellViewModel.webRuntimeOverridesForTab(tabIndex)
    // runtimeOverrides is part of the key, so a change to the tab's overrides re-resolves colors
    // and safe-area edges for the same URL.
    val appearance = remember(url, runtimeOverrides) {
        WebAppearanceResolver.resolve(
            url,
            runtimeOverrides?.safeAreaColorRaw,
            runtimeOverrides?.ignoreSafeAreaEdgesRaw,
        )
    }

    val hideNav = cfg.shouldHideEntireNavigationBar(isRoot)

    LaunchedEffect(isActiveTab, url, cfg.hideTab, isRoot, stack.size) {
        // Only the active tab writes the shared tab-bar state, so hidden tabs cannot override the
        // visible one.
        if (!isActiveTab) return@LaunchedEffect
        val hideByTab = cfg.shouldHideTabBar(url = uiUrl.value, isRoot = isRoot, hasUrlStackEntries = stack.size > 1)
        shellViewModel.setTabBarHidden(hideByTab)
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            if (!hideNav) {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = cfg.title ?: "",
                        )
                    },
                    navigationIcon = {
                        if (showsBack) {
                            val isHome = cfg.leftNavAction == WebLeftNavAction.HOME
                            IconButton(onClick = { performBack() }) {
                                Icon(
                                    imageVector = if (isHome) Icons.Filled.GridView else Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = if (isHome) "首页" else "返回",
                                )
                            }
                        }
                    },
                    windowInsets = TopAppBarDefaults.windowInsets,
                )
            }
        },
        // Scaffold 不消费窗口 insets，安全区由 webSafeAreaPadding 处理
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(appearance.containerColorArgb))
                .padding(inner)
                .imePadding()
                .webSafeAreaPadding(appearance.ignoreSafeArea, !hideNav, outerBottomBarVisible)
        ) {
            // Loads stack.last() rather than uiUrl, so URLs reported by onUrlChanged never come
            // back as new loads.
            BridgeEmbeddedWebView(
                loadUrl = stack.last(),
                tabIndex = tabIndex,
                shellViewModel = shellViewModel,
                isActiveTab = isActiveTab,
                webViewTransparent = appearance.webViewTransparent,
                modifier = Modifier.fillMaxSize(),
                clearHistoryAfterLoad = clearWebHistoryOnLoad.value,
                onClearHistoryAfterLoadConsumed = { clearWebHistoryOnLoad.value = false },
                onWebViewReady = { webView ->
                    currentWebView.value = webView
                    shellViewModel.registerWebView(tabIndex, webView)
                },
                onUrlChanged = { u -> uiUrl.value = u },
                onCanGoBackChanged = { b -> canGoBack.value = b },
                onPageLoadingChanged = { loading.value = it },
            )
            WebLoadingOverlay(visible = loading.value)
        }
    }
}

/**
 * Decides whether the top-bar left button is drawn. With BACK, any page above the root shows it.
 * At the root, showBack decides, and a null showBack falls back to whether the WebView has
 * history. For example, a root page with showBack null and no history shows no button.
 */
private fun showsLeftNavButton(cfg: WebUIConfig, isRoot: Boolean, webCanGoBack: Boolean): Boolean {
    return when (cfg.leftNavAction) {
        WebLeftNavAction.HOME -> true
        WebLeftNavAction.NONE -> false
        WebLeftNavAction.BACK -> {
            if (!isRoot) return true
            when (cfg.showBack) {
                true -> true
                false -> false
                null -> webCanGoBack
            }
        }
    }
}
