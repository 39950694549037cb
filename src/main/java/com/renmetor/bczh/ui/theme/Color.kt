package com.renmetor.bczh.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand colours; the theme's primary and secondary. */
val brandOrange = Color(0xFFE8731A)
val brandGold = Color(0xFFB8860B)
