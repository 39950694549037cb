/*
 * Draws a full-screen boot splash: an image cropped to fill the whole area, layered over a solid
 * scrim color drawn behind it.
 */
package com.renmetor.bczh.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import com.renmetor.bczh.R

/**
 * Boot overlay: full-bleed `boot_splash_background` over a `splash_scrim` background.
 */
@Composable
fun BootSplashView(modifier: Modifier = Modifier) {
    // The scrim color on the Box shows wherever the image is transparent; size comes from the
    // caller's modifier plus fillMaxSize.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.splash_scrim)),
        contentAlignment = Alignment.Center,
    ) {
        // No content description, so accessibility services skip this decorative image.
        Image(
            painter = painterResource(R.drawable.boot_splash_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            // Fill viewport without stretching.
            contentScale = ContentScale.Crop,
        )
    }
}
