/*
 * Draws a full-size, translucent scrim with a centred progress spinner over web content while
 * `visible` is true, and draws nothing otherwise.
 */
package com.renmetor.bczh.web

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun WebLoadingOverlay(
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returning early adds no layout node at all, instead of leaving an empty box in place.
    if (!visible) {
        return
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.35f)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}
