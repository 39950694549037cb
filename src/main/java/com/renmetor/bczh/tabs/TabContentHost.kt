/*
 * Renders one tab's content: a native screen if the tab config has one, otherwise that tab's web
 * stack, with any native overlays drawn on top in the same full-size box. The shell view model
 * holds the per-tab web stacks and overlay stacks, both looked up by tab index, and it handles
 * back requests. This tab's navigation is remembered and made available to all nested content
 * through a composition local.
 */
package com.renmetor.bczh.tabs

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.renmetor.bczh.bootstrap.WebTabConfig
import com.renmetor.bczh.runtime.navigation.LocalShellNavigation
import com.renmetor.bczh.runtime.navigation.rememberShellNavigation
import com.renmetor.bczh.shell.ShellViewModel
import com.renmetor.bczh.web.WebStackHost

@Composable
fun TabContentHost(
    tabIndex: Int,
    tab: WebTabConfig,
    shellViewModel: ShellViewModel,
    isActiveTab: Boolean,
    outerBottomBarVisible: Boolean,
    modifier: Modifier = Modifier,
) {
    // getOrNull yields null when tabIndex is out of range, so a missing overlay list counts the
    // same as an empty one.
    val overlayStack = shellViewModel.nativeOverlayStacks.getOrNull(tabIndex)
    val hasOverlay = !overlayStack.isNullOrEmpty()
    val navigation =
        rememberShellNavigation(coordinator = shellViewModel, tabIndex = tabIndex)

    // System back is taken over only when this tab is visible and has an open overlay. In every
    // other case the default back handling applies.
    BackHandler(enabled = isActiveTab && hasOverlay) {
        shellViewModel.requestBack(tabIndex)
    }

    CompositionLocalProvider(LocalShellNavigation provides navigation) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            if (tab.nativeScreen != null) {
                NativeTabHost(screen = tab.nativeScreen, modifier = Modifier.fillMaxSize())
            } else {
                val stack = shellViewModel.tabStacks
                // Drawing nothing in the web area is preferred to an index failure when the stack
                // list has fewer than tabIndex + 1 entries.
                if (tabIndex < stack.size) {
                    WebStackHost(
                        tabIndex = tabIndex,
                        stack = stack[tabIndex],
                        shellViewModel = shellViewModel,
                        isActiveTab = isActiveTab,
                        outerBottomBarVisible = outerBottomBarVisible,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }

            // Composed after the base content so the overlay sits above it in the Box. The !!
            // holds because hasOverlay is true only for a non-null list.
            if (hasOverlay) {
                NativeOverlayHost(
                    stack = overlayStack!!,
                    tabIndex = tabIndex,
                    shellViewModel = shellViewModel,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
