/*
 * Tracks the soft keyboard's bottom inset in pixels and forwards its show, hide and height-change
 * transitions to the web page of the selected tab through ShellViewModel.postWebEvent. The
 * remembered visibility and last height let the effect post only on edges and real height changes,
 * not on every recomposition.
 */
package com.renmetor.bczh.bridge

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.renmetor.bczh.runtime.bridge.NativeShellEvent
import com.renmetor.bczh.shell.ShellViewModel

/**
 * 监听系统 IME（软键盘）当前高度，并把变化推到当前激活的 Tab 的 H5 页面。
 */
@Composable
fun KeyboardBridgeEffect(shellViewModel: ShellViewModel) {
    val density = LocalDensity.current
    // Reading the IME inset during composition makes this composable recompose whenever the
    // keyboard height changes, and that new value restarts the effect below.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val selectedTab by shellViewModel.selectedTabIndex.collectAsStateWithLifecycle()
    // These two values persist across effect restarts and hold what was last reported, so each run
    // can compare against it.
    var lastVisible by remember { mutableStateOf(false) }
    var lastHeightPx by remember { mutableIntStateOf(0) }

    // Runs again whenever the inset or the selected tab changes, and branches on the transition
    // from the last reported state.
    LaunchedEffect(imeBottom, selectedTab) {
        val visible = imeBottom > 0
        when {
            visible && !lastVisible -> {
                postKeyboardEvent(shellViewModel, selectedTab, true, imeBottom, density)
            }
            !visible && lastVisible -> {
                val event = NativeShellEvent.keyboardHide()
                shellViewModel.postWebEvent(selectedTab, event.name, event.data)
            }
            // The keyboard stays open but resizes, for example from 840 px to 900 px, so a fresh
            // show event carries the new height.
            visible && imeBottom != lastHeightPx -> {
                postKeyboardEvent(shellViewModel, selectedTab, true, imeBottom, density)
            }
        }
        // Updated on every run, including runs that posted nothing, so the next comparison starts
        // from the current state.
        lastVisible = visible
        lastHeightPx = imeBottom
    }
}

private fun postKeyboardEvent(
    shellViewModel: ShellViewModel,
    tabIndex: Int,
    visible: Boolean,
    heightPx: Int,
    density: Density,
) {
    // Converts pixels to dp with the current density, for example 840 px at density 2.625 gives
    // 320.0 dp, and sends both values.
    val heightDp = with(density) { heightPx.toDp().value.toDouble() }
    val event = NativeShellEvent.keyboardShow(heightPx, heightDp)
    shellViewModel.postWebEvent(tabIndex, event.name, event.data)
}
