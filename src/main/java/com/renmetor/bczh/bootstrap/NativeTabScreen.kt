/*
 * Screens a tab can show natively instead of loading a URL. They are parsed from the tab's native
 * field.
 */
package com.renmetor.bczh.bootstrap

/** 与后端 `config.tabs[].native` 对齐的原生 Tab */
enum class NativeTabScreen {
    ARMORY,
    MODCODES;

    companion object {
        /**
         * Trims and lowercases the value first; unknown, blank or null input yields null.
         */
        fun fromJson(value: String?): NativeTabScreen? =
            when (value?.trim()?.lowercase()) {
                "armory", "weapons", "delta_weapons" -> ARMORY
                "modcodes", "delta_modcodes" -> MODCODES
                else -> null
            }
    }
}
