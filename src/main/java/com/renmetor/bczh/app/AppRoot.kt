/*
 * Builds the app's top-level screen from the shell view model's bootstrap and runtime-download
 * state. Everything sits inside a privacy consent gate, and the gate's grant callback starts
 * bootstrap. The bridge and launch-navigation effects are placed before the state switch, so they
 * stay installed in every bootstrap phase. Loading shows a splash with an optional download
 * overlay, and the first-launch network state shows a retry gate. Ready switches the activity
 * theme and renders either a tab shell or a single-page host, depending on the config.
 */
package com.renmetor.bczh.app

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renmetor.bczh.R
import com.renmetor.bczh.bootstrap.ShellConfig
import com.renmetor.bczh.bootstrap.WebTabConfig
import com.renmetor.bczh.bridge.KeyboardBridgeEffect
import com.renmetor.bczh.bridge.NotificationPermissionBridgeEffect
import com.renmetor.bczh.bridge.PickImageBridgeEffect
import com.renmetor.bczh.bridge.SaveImageBridgeEffect
import com.renmetor.bczh.bridge.UpdateAppBridgeEffect
import com.renmetor.bczh.privacy.PrivacyConsentGate
import com.renmetor.bczh.shell.RuntimeDownloadState
import com.renmetor.bczh.shell.ShellBootstrapState
import com.renmetor.bczh.shell.ShellViewModel
import com.renmetor.bczh.tabs.TabContentHost
import com.renmetor.bczh.tabs.TabShellRoot
import com.renmetor.bczh.ui.theme.TestTheme

@Composable
fun AppRoot(modifier: Modifier = Modifier) {
    // 顶层编排：承接隐私协议、splash、网络门禁与 shell 主内容。
    val model: ShellViewModel = viewModel()
    // Lifecycle-aware collection pauses reading while the UI is below the started state.
    val bootstrapState by model.bootstrap.collectAsStateWithLifecycle()
    val runtimeDownloadState by model.runtimeDownload.collectAsStateWithLifecycle()

    TestTheme {
        // Here bootstrap is started from the consent callback, not on first composition.
        PrivacyConsentGate(onGranted = { model.startBootstrap() }) {
            PickImageBridgeEffect(model)
            SaveImageBridgeEffect(model)
            UpdateAppBridgeEffect(model)
            NotificationPermissionBridgeEffect(model)
            KeyboardBridgeEffect(model)
            LaunchNavigationEffect(model)
            // Binding the state to a local val lets each branch smart-cast it and read title,
            // message or config.
            when (val bootstrap = bootstrapState) {
                ShellBootstrapState.Loading -> {
                    // 启动中显示闪屏，运行时下载未隐藏时叠加下载层。
                    Box(modifier = modifier.fillMaxSize()) {
                        BootSplashView(Modifier.fillMaxSize())
                        // The overlay is drawn over the splash because later children of a Box
                        // paint on top.
                        if (runtimeDownloadState !is RuntimeDownloadState.Hidden) {
                            RuntimeDownloadOverlayView(
                                state = runtimeDownloadState,
                                onRetry = { model.retryRuntimeDownload() },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }

                is ShellBootstrapState.AwaitingFirstLaunchNetwork -> {
                    BootNetworkGateView(
                        title = bootstrap.title,
                        message = bootstrap.message,
                        onRetry = { model.retryBootstrap() },
                        modifier = modifier.fillMaxSize(),
                    )
                }

                is ShellBootstrapState.Ready -> {
                    // This is only called in the Ready branch, so the main theme replaces the
                    // splash theme only after bootstrap completes.
                    ApplyMainThemeAfterSplash()
                    ShellContent(
                        modifier = modifier,
                        config = bootstrap.config,
                        model = model,
                    )
                }
            }
        }
    }
}

/**
 * 开屏门禁通过后，将 Activity 主题切换到 `Theme.Test`，窗口背景设为白色，并重新应用 edge-to-edge。
 */
@Composable
private fun ApplyMainThemeAfterSplash() {
    val context = LocalContext.current
    // If the context is not a ComponentActivity, the function returns without changing anything.
    val activity = context as? ComponentActivity ?: return
    // The Unit key runs the block once when it enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        activity.setTheme(R.style.Theme_Test)
        activity.window.setBackgroundDrawableResource(R.color.white)
        // 以 enableEdgeToEdge 重新对齐系统栏样式。
        activity.enableEdgeToEdge()
    }
}

@Composable
private fun ShellContent(
    modifier: Modifier,
    config: ShellConfig,
    model: ShellViewModel,
) {
    if (config.useTabBar) {
        // A non-null tabs override from the model takes precedence over the tabs derived from the
        // config.
        val effectiveTabs = model.tabsOverride.collectAsStateWithLifecycle().value ?: model.effectiveTabs(config)
        if (effectiveTabs.isEmpty()) {
            // Tab 模式下没有可用 Tab 时显示错误。
            Text(text = "壳层配置无效：Tab 模式需要非空 tabs", modifier = modifier.fillMaxSize())
        } else {
            TabShellRoot(modifier = modifier, tabs = effectiveTabs, shellViewModel = model)
        }
    } else {
        val singleUrl = config.singleURL
        if (singleUrl.isNullOrBlank()) {
            Text(text = "壳层配置无效：单页模式需要 singleURL", modifier = modifier.fillMaxSize())
        } else {
            // Keyed on the URL, so the single-page host is initialised again only when the URL
            // changes.
            LaunchedEffect(singleUrl) {
                model.initSinglePageHost(singleUrl)
            }
            // Nothing is rendered until the model holds at least one tab stack.
            if (model.tabStacks.isNotEmpty()) {
                // Single-page mode reuses the tab host as an active tab 0 with the outer bottom
                // bar hidden, built from a tab config that carries only the URL.
                TabContentHost(
                    tabIndex = 0,
                    tab = WebTabConfig(null, null, null, url = singleUrl),
                    shellViewModel = model,
                    isActiveTab = true,
                    outerBottomBarVisible = false,
                    modifier = modifier.fillMaxSize(),
                )
            }
        }
    }
}
