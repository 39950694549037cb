package com.renmetor.bczh

import androidx.compose.runtime.Composable
import com.renmetor.bczh.app.AppRoot

/** The activity's whole content. */
@Composable
fun ShellApp() {
    AppRoot()
}
