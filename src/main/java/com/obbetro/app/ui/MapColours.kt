package com.obbetro.app.ui

import androidx.compose.ui.graphics.Color

// Per-list colours: one night/day pair per hue. A code missing from the
// region list takes the first pair.
internal object MapColours {

    /**
     * The first of each pair is the night colour and the second is the day colour, as route reads
     * them.
     */
    val palette: List<Pair<Long, Long>> = listOf(
        0xFF22E3FF to 0xFF0369A1, // sky
        0xFFFFB547 to 0xFFC2410C, // amber
        0xFFFF5DA2 to 0xFFBE185D, // pink
        0xFF34D399 to 0xFF047857, // emerald
        0xFFA78BFA to 0xFF6D28D9, // violet
        0xFFFF7A93 to 0xFFDC2626, // red
        0xFF60A5FA to 0xFF1D4ED8, // blue
        0xFF2DD4BF to 0xFF0E7490, // teal
    )

    /**
     * tonesNight and tonesDay match hue by position, so keep both lists the same length and order.
     */
    val tonesNight: List<Color> = listOf(
        0xFF22E3FF, // sky
        0xFFFF5DA2, // pink
        0xFF5EEAB0, // green
        0xFFA78BFA, // violet
        0xFFFF7A93, // red
    ).map(::Color)
    val tonesDay: List<Color> = listOf(
        0xFF0369A1, // sky
        0xFFBE185D, // pink
        0xFF0A774A, // green
        0xFF6D28D9, // violet
        0xFFDC2626, // red
    ).map(::Color)
    /** Text drawn on a pin fill, both themes. */
    val pinText: Color = Color(0xFF08102A)

    /** A region's colour by its position in [regions]; night picks the first of the pair. */
    fun route(regions: List<String>, code: String, night: Boolean): Color {
        // indexOf gives -1 for a missing code, which maxOf lifts to 0. The modulo wraps, so a
        // region at index 9 gets pair 1 (amber).
        val i = maxOf(0, regions.indexOf(code)) % palette.size
        val (nightHex, dayHex) = palette[i]
        return Color(if (night) nightHex else dayHex)
    }

    /**
     * These return the first colour at night and the second by day.
     */
    fun sea(night: Boolean): Color = Color(if (night) 0xFF0D1438 else 0xFFD6E6FA)
    fun land(night: Boolean): Color = Color(if (night) 0xFF1A2356 else 0xFFF7F9FF)
    fun landLine(night: Boolean): Color = Color(if (night) 0xFF2E3A7A else 0xFFB9C8E8)
    fun scratchLand(night: Boolean): Color = Color(if (night) 0xFF2A3672 else 0xFFE3EAF7)
    fun scratchLine(night: Boolean): Color = Color(if (night) 0xFF4A5AA8 else 0xFFA9B9DC)

}
