/*
 * Draws a translucent black panel whose content follows a RuntimeDownloadState: nothing for
 * Hidden, a percentage line and a progress bar for Downloading, or the failure message with a
 * retry button for Failed. The caller supplies the retry action and the modifier that sizes and
 * places the panel. The panel background is drawn in every state, and only its content changes.
 */
package com.renmetor.bczh.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renmetor.bczh.shell.RuntimeDownloadState

/**
 * Covers the splash while the offline bundle downloads: its progress, or the failure with a retry.
 */
@Composable
fun RuntimeDownloadOverlayView(
    state: RuntimeDownloadState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.background(Color.Black.copy(alpha = 0.55f)).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (state) {
            RuntimeDownloadState.Hidden -> Unit
            is RuntimeDownloadState.Downloading -> {
                // progress is read as a 0..1 fraction, and the percentage is truncated rather than
                // rounded: 0.425 becomes 42.5, and toInt gives 42%.
                Text(text = "正在下载离线资源 ${(state.progress * 100).toInt()}%", color = Color.White)
                // The lambda form reads state.progress when the bar draws, and the same fraction
                // drives both the label and the bar.
                LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
            }
            is RuntimeDownloadState.Failed -> {
                Text(text = "离线资源下载失败：${state.message}", color = Color.White)
                // Retry is only passed through. The overlay never changes the state itself, so the
                // caller must move it away from Failed.
                Button(
                    onClick = onRetry,
                    content = RuntimeDownloadOverlayLabels.retryButtonLabel,
                )
            }
        }
    }
}
