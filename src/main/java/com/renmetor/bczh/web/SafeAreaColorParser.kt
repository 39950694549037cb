/*
 * Turns a raw color string into either a custom ARGB value or Default, meaning the caller should
 * use the default container color. Null, blank and the words transparent, none or clear are reset
 * tokens. Anything else loses one leading # and must be made only of hex digits. It must also have
 * length 3, 4, 6 or 8. Any other input falls back to Default rather than failing.
 */
package com.renmetor.bczh.web

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

internal object SafeAreaColorParser {

    sealed class Result {
        data object Default : Result()
        data class Custom(val argb: Int) : Result()
    }

    private val RESET_TOKENS = setOf("", "transparent", "none", "clear")

    fun isResetToken(raw: String?): Boolean {
        // Null is a reset token, and so is a whitespace-only string, which trims to the empty
        // entry in RESET_TOKENS.
        val token = raw?.trim()?.lowercase() ?: return true
        return token in RESET_TOKENS
    }

    fun parse(raw: String?): Result {
        if (isResetToken(raw)) return Result.Default
        // raw cannot be null here because isResetToken returns true for null.
        val hex = normalizeHex(raw!!.trim()) ?: return Result.Default
        val argb = parseHexArgb(hex)
        return if (argb != null) Result.Custom(argb) else Result.Default
    }

    fun toComposeColor(argb: Int): Color = Color(argb)

    /**
     * The default container color is opaque white.
     */
    fun defaultContainerArgb(): Int = Color.White.toArgb()

    private fun normalizeHex(raw: String): String? {
        var value = raw.trim()
        if (value.startsWith("#")) value = value.drop(1)
        if (value.isEmpty()) return null
        return value.takeIf { hex ->
            hex.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
        }
    }

    // 4-digit form is read as RGBA, 8-digit form as AARRGGBB.
    private fun parseHexArgb(hex: String): Int? = when (hex.length) {
        3 -> {
            // Multiplying one hex digit by 17 repeats it, so 'f' gives 255 and '8' gives 136;
            // "f80" yields 0xFFFF8800.
            val r = hex[0].digitToHex() * 17
            val g = hex[1].digitToHex() * 17
            val b = hex[2].digitToHex() * 17
            0xFF shl 24 or (r shl 16) or (g shl 8) or b
        }
        4 -> {
            val r = hex[0].digitToHex() * 17
            val g = hex[1].digitToHex() * 17
            val b = hex[2].digitToHex() * 17
            val a = hex[3].digitToHex() * 17
            (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        // Six digits always fit in an Int, so full alpha is ORed in: "336699" gives 0xFF336699.
        6 -> hex.toIntOrNull(16)?.let { 0xFF000000.toInt() or it }
        // Eight digits can exceed Int's positive range, so they are parsed as a Long and
        // truncated, keeping the bit pattern: "80FFFFFF" gives 0x80FFFFFF.
        8 -> hex.toLongOrNull(16)?.toInt()
        else -> null
    }

    private fun Char.digitToHex(): Int = when (this) {
        in '0'..'9' -> this - '0'
        in 'a'..'f' -> this - 'a' + 10
        in 'A'..'F' -> this - 'A' + 10
        else -> 0
    }
}
