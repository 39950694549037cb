/*
 * Holds per-edge flags for which safe-area insets to ignore, with presets for none, all, and a web
 * default that ignores every edge except bottom.
 */
package com.renmetor.bczh.web

data class SafeAreaIgnore(
    val top: Boolean,
    val bottom: Boolean,
    val leading: Boolean,
    val trailing: Boolean,
) {
    fun any(): Boolean = top || bottom || leading || trailing

    companion object {
        fun none() = SafeAreaIgnore(false, false, false, false)
        fun all() = SafeAreaIgnore(true, true, true, true)
        fun webDefault() = SafeAreaIgnore(top = true, bottom = false, leading = true, trailing = true)
    }
}
