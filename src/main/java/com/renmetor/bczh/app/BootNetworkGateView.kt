package com.renmetor.bczh.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renmetor.bczh.web.OfflinePageView

/**
 * Boot-time network gate; renders [OfflinePageView] with a retry action.
 */
@Composable
fun BootNetworkGateView(
    title: String,
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pure delegation, so any change to layout or retry behaviour belongs in OfflinePageView.
    OfflinePageView(title = title, message = message, onRetry = onRetry, modifier = modifier)
}
