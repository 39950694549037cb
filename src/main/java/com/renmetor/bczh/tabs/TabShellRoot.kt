/*
 * Builds the tabbed shell: a Scaffold with a bottom navigation bar over a horizontal pager that
 * holds one TabContentHost per tab config. Selection lives in ShellViewModel. The bar writes it
 * through selectTab, and the collected selectedTabIndex, clamped to the tab range, drives both the
 * highlighted item and the pager page. The bar shows only when the view model's tabBarHidden flag
 * is off, tabs exist and the keyboard is closed. Up to ten pages beyond the viewport stay
 * composed.
 */
package com.renmetor.bczh.tabs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.renmetor.bczh.bootstrap.WebTabConfig
import com.renmetor.bczh.shell.ShellViewModel

@Composable
fun TabShellRoot(
    modifier: Modifier = Modifier,
    tabs: List<WebTabConfig>,
    shellViewModel: ShellViewModel,
) {
    val selectedTabIndex by shellViewModel.selectedTabIndex.collectAsStateWithLifecycle()
    val tabBarHidden by shellViewModel.tabBarHidden.collectAsStateWithLifecycle()
    // The coerceAtLeast(0) keeps the upper bound valid when the list is empty, because coerceIn(0,
    // -1) would throw. With an empty list the index becomes 0 and matches no tab. With 3 tabs, an
    // index of 5 becomes 2.
    val activeTabIndex = selectedTabIndex.coerceIn(0, tabs.lastIndex.coerceAtLeast(0))
    // initialPage is read only when the state is first created. Later selection changes reach the
    // pager through the effect below.
    val pagerState = rememberPagerState(
        initialPage = activeTabIndex,
        pageCount = { tabs.size },
    )

    // Reruns on every change of the clamped index and jumps to the page without animation. The
    // check skips a redundant scroll when the pager is already on that page.
    LaunchedEffect(activeTabIndex) {
        if (pagerState.currentPage != activeTabIndex) {
            pagerState.scrollToPage(activeTabIndex)
        }
    }

    // Keyed on the tab list too, so a replaced list is checked again. A native tab always clears
    // the hidden flag, while web tabs leave it as it is.
    LaunchedEffect(activeTabIndex, tabs) {
        val selectedTab = tabs.getOrNull(activeTabIndex) ?: return@LaunchedEffect
        if (selectedTab.isNative) {
            shellViewModel.setTabBarHidden(false)
        }
    }

    val density = LocalDensity.current
    val imeBottomPx = WindowInsets.ime.getBottom(density)
    // Any nonzero bottom IME inset counts as an open keyboard, which hides the bar.
    val imeVisible = imeBottomPx > 0
    val navigationBarVisible = !tabBarHidden && tabs.isNotEmpty() && !imeVisible

    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            AnimatedVisibility(visible = navigationBarVisible) {
                NavigationBar(
                    containerColor = Color.Transparent,
                    tonalElevation = 0.dp,
                    windowInsets = NavigationBarDefaults.windowInsets,
                ) {
                    // contentDescription falls back to stableId() when the title is null. The text
                    // label is left out when the title is null or blank.
                    tabs.forEachIndexed { index, tabConfig ->
                        NavigationBarItem(
                            selected = index == activeTabIndex,
                            onClick = { shellViewModel.selectTab(index) },
                            icon = {
                                Icon(
                                    imageVector = tabIconVector(tabConfig.icon),
                                    contentDescription = tabConfig.title ?: tabConfig.stableId(),
                                )
                            },
                            label = tabConfig.title?.takeIf { it.isNotBlank() }?.let { title ->
                                {
                                    Text(
                                        text = title,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            },
                        )
                    }
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        // Pages are switched only through the navigation bar, not by swiping.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            beyondViewportPageCount = minOf(10, tabs.lastIndex.coerceAtLeast(0)),
            userScrollEnabled = false,
        ) { pageIndex ->
            val tabConfig = tabs.getOrNull(pageIndex) ?: return@HorizontalPager
            // outerBottomBarVisible is true only for the active page, and only while the outer bar
            // is shown.
            TabContentHost(
                tabIndex = pageIndex,
                tab = tabConfig,
                shellViewModel = shellViewModel,
                isActiveTab = pageIndex == activeTabIndex,
                outerBottomBarVisible = navigationBarVisible && pageIndex == activeTabIndex,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
