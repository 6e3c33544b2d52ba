/*
 * Converts between six-digit hex color strings and hue, saturation and value; toHsv returns null
 * for any other input, and toHex always builds an uppercase #RRGGBB string.
 */
package com.obbetro.app.ui

/** Hex/HSV color conversion helpers. */
object HsvColor {
    /** #RRGGBB → HSV (h deg 0..360, s 0..1, v 0..1) | null. */
    fun toHsv(hex: String): FloatArray? {
        // An optional leading # and surrounding whitespace are accepted; three- or eight-digit
        // forms return null.
        val m = Regex("^#?([0-9a-fA-F]{6})$").find(hex.trim()) ?: return null
        val n = m.groupValues[1].toInt(16)
        val r = (n shr 16 and 255) / 255f
        val g = (n shr 8 and 255) / 255f
        val b = (n and 255) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val d = max - min
        var h = when {
            d == 0f -> 0f
            // Kotlin's % keeps the sign, so magenta gives -60 here, and the wrap below turns that
            // into 300.
            max == r -> 60f * (((g - b) / d) % 6f)
            max == g -> 60f * ((b - r) / d + 2f)
            else -> 60f * ((r - g) / d + 4f)
        }
        h = (h + 360f) % 360f
        val s = if (max == 0f) 0f else d / max
        return floatArrayOf(h, s, max)
    }

    /** HSV → #RRGGBB. */
    fun toHex(h: Float, s: Float, v: Float): String {
        val c = v * s
        val x = c * (1f - Math.abs((h / 60f) % 2f - 1f))
        val m = v - c
        // Sector 0..5 comes from the hue normalized into 0..360, so h = 420 lands in sector 1.
        val (r, g, b) = when (((h % 360 + 360) % 360 / 60f).toInt()) {
            0 -> Triple(c, x, 0f); 1 -> Triple(x, c, 0f); 2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c); 4 -> Triple(x, 0f, c); else -> Triple(c, 0f, x)
        }
        fun ch(f: Float) = Math.round((f + m) * 255).coerceIn(0, 255)
        return "#%02X%02X%02X".format(ch(r), ch(g), ch(b))
    }
}
