/*
 * Maps a tab's configured icon name to a Material filled icon, accepting two aliases per icon.
 */
package com.renmetor.bczh.tabs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The name is trimmed and lowercased first, so " News " matches "news" and gives Article. Null,
 * blank or unrecognised names all fall back to Public.
 */
fun tabIconVector(name: String?): ImageVector {
    return when (name?.trim()?.lowercase()) {
        "home", "house" -> Icons.Filled.Home
        "shield", "armory" -> Icons.Filled.Shield
        "build", "modcodes" -> Icons.Filled.Build
        "article", "news" -> Icons.Filled.Article
        "person", "user" -> Icons.Filled.Person
        else -> Icons.Filled.Public
    }
}
