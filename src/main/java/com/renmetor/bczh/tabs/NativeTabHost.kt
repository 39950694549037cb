/*
 * Maps each NativeTabScreen value to its Compose screen and forces the given modifier to fill the
 * available size. NativeOverlayHost calls it with a scaffold-padded modifier.
 */
package com.renmetor.bczh.tabs

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.renmetor.bczh.bootstrap.NativeTabScreen
import com.renmetor.bczh.deltaforce.ArmoryTabScreen
import com.renmetor.bczh.deltaforce.ModcodesTabScreen

/** [screen] 对应的原生 Compose 屏。 */
@Composable
fun NativeTabHost(screen: NativeTabScreen, modifier: Modifier = Modifier) {
    when (screen) {
        NativeTabScreen.ARMORY -> ArmoryTabScreen(modifier.fillMaxSize())
        NativeTabScreen.MODCODES -> ModcodesTabScreen(modifier.fillMaxSize())
    }
}
