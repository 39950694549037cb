/*
 * Pads content away from the system bars and display cutouts, letting callers skip sides through a
 * SafeAreaIgnore and separately skip the status-bar top or navigation-bar bottom. When
 * ignore.any() is false, one of four fixed inset sets is picked from the two exclude flags.
 * Otherwise, the sides still wanted are collected and merged into one padding.
 */
package com.renmetor.bczh.web

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

fun Modifier.webSafeAreaPadding(
    ignore: SafeAreaIgnore,
    excludeStatusBarTop: Boolean = false,
    excludeNavigationBarBottom: Boolean = false,
): Modifier {
    // composed is used because the WindowInsets properties are composable getters that can only be
    // read during composition.
    return composed {
        if (!ignore.any()) {
            // With both bars excluded, only the cutout's left and right insets remain.
            if (excludeStatusBarTop && excludeNavigationBarBottom) {
                return@composed windowInsetsPadding(
                    WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal),
                )
            }
            if (excludeStatusBarTop) {
                return@composed windowInsetsPadding(
                    WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)
                        .union(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal)),
                )
            }
            if (excludeNavigationBarBottom) {
                return@composed windowInsetsPadding(
                    WindowInsets.statusBars.only(WindowInsetsSides.Top)
                        .union(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal)),
                )
            }
            // With no side excluded, every side is padded by the full safe-drawing insets.
            return@composed safeDrawingPadding()
        }
        val union =
            buildList<WindowInsets> {
                // A bar side is kept only if neither its ignore flag nor its exclude flag drops
                // it; for example, ignore.top false with excludeStatusBarTop true leaves the top
                // unpadded.
                if (!ignore.top && !excludeStatusBarTop) {
                    add(WindowInsets.statusBars.only(WindowInsetsSides.Top))
                }
                if (!ignore.bottom && !excludeNavigationBarBottom) {
                    add(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                }
                if (!ignore.leading) {
                    add(WindowInsets.displayCutout.only(WindowInsetsSides.Start))
                }
                if (!ignore.trailing) {
                    add(WindowInsets.displayCutout.only(WindowInsetsSides.End))
                }
            }.reduceOrNull { acc, insets -> acc.union(insets) }
        // Every side ignored: leave the modifier untouched.
        if (union != null) windowInsetsPadding(union) else this
    }
}
