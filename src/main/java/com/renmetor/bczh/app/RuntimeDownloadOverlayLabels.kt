/*
 * Holds a shared composable slot that renders the retry button's fixed text label inside a row.
 */
package com.renmetor.bczh.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RuntimeDownloadOverlayLabels {
    // Label content of the retry button.
    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u91CD\u8BD5")
    }
}
