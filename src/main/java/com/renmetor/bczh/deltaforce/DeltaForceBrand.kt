/*
 * Supplies brushes built from the active MaterialTheme primary and secondary colors. The getters
 * are @Composable, so every read during composition builds a fresh brush that follows the current
 * color scheme. BrandGradientStatic uses fixed brand colors and can be read outside composition.
 */
package com.renmetor.bczh.deltaforce

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.renmetor.bczh.ui.theme.brandGold
import com.renmetor.bczh.ui.theme.brandOrange

object DeltaForceBrand {
    val gradient: Brush
        @Composable get() = Brush.linearGradient(
            listOf(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.secondary,
            )
        )
    val verticalGradient: Brush
        @Composable get() = Brush.verticalGradient(
            listOf(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.secondary,
            )
        )
    /**
     * Uses low alpha, 0.14 and 0.08, so content drawn on top stays readable.
     */
    val softPanelGradient: Brush
        @Composable get() = Brush.linearGradient(
            listOf(
                MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                MaterialTheme.colorScheme.secondary.copy(alpha = 0.08f),
            )
        )
    /**
     * Fades from a translucent secondary color at the center to fully transparent at the edge.
     */
    val imageBackdropGradient: Brush
        @Composable get() = Brush.radialGradient(
            listOf(
                MaterialTheme.colorScheme.secondary.copy(alpha = 0.35f),
                MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                Color.Transparent,
            )
        )
}

/**
 * Built once at initialization from fixed brand colors, independent of theme.
 */
val BrandGradientStatic = Brush.linearGradient(listOf(brandOrange, brandGold))
