/*
 * Renders the top entry of a tab's native route stack as a full-screen overlay with a centered
 * title bar and a back arrow. The last entry's screen chooses both the title (through
 * overlayTitle) and the body (through NativeTabHost). Back presses go to
 * ShellViewModel.requestBack for this tab index. The navigation object built from the same view
 * model and index is exposed to descendants through LocalShellNavigation. Because stack is a
 * SnapshotStateList, pushing or popping entries recomposes the host to show the new top.
 */
package com.renmetor.bczh.tabs

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.renmetor.bczh.bootstrap.NativeTabScreen
import com.renmetor.bczh.runtime.navigation.LocalShellNavigation
import com.renmetor.bczh.runtime.navigation.NativeRouteEntry
import com.renmetor.bczh.runtime.navigation.rememberShellNavigation
import com.renmetor.bczh.shell.ShellViewModel

/**
 * 覆盖 tab：原生 Compose [Scaffold] + 标题栏 + 返回键，内容为栈顶的单个原生 tab screen。
 */
@Composable
fun NativeOverlayHost(
    stack: SnapshotStateList<NativeRouteEntry>,
    tabIndex: Int,
    shellViewModel: ShellViewModel,
    modifier: Modifier = Modifier,
) {
    // With an empty stack nothing is drawn, and the return comes before any remember call.
    if (stack.isEmpty()) return
    // Only the last element is treated as visible; entries beneath it are not composed.
    val entry = stack.last()
    val navigation = rememberShellNavigation(shellViewModel, tabIndex)
    // Descendant screens read the navigation object for this same tab index from
    // LocalShellNavigation.
    CompositionLocalProvider(LocalShellNavigation provides navigation) {
        // The back lambda is remembered, keyed on shellViewModel and tabIndex. It delegates to
        // requestBack instead of editing stack here. The body gets the scaffold's inner padding so
        // it sits below the top bar.
        Scaffold(
            modifier = modifier.fillMaxSize(),
            topBar = {
                CenterAlignedTopAppBar(
                    windowInsets = TopAppBarDefaults.windowInsets,
                    title = { Text(overlayTitle(entry.screen)) },
                    navigationIcon = {
                        val onBack = remember(shellViewModel, tabIndex) {
                            { shellViewModel.requestBack(tabIndex) }
                        }
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    },
                )
            },
        ) { inner ->
            NativeTabHost(entry.screen, Modifier.padding(inner).fillMaxSize())
        }
    }
}

/**
 * An expression-bodied when must cover every NativeTabScreen value, so a new screen needs a title
 * here and a branch in NativeTabHost.
 */
private fun overlayTitle(screen: NativeTabScreen): String = when (screen) {
    NativeTabScreen.ARMORY -> "军械库"
    NativeTabScreen.MODCODES -> "改枪码"
}
