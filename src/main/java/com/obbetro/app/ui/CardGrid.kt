package com.obbetro.app.ui

import kotlin.math.min

/**
 * Card grid sizing: columns of at least 240dp, width capped at 860dp, 12dp gap,
 * 16dp page padding (a 1080dp screen fits 3).
 */
object CardGrid {
    const val MIN = 240
    const val WRAP = 860
    const val GAP = 12
    const val PAD = 16

    /** Columns for a screen width in dp. */
    fun cols(screenDp: Int): Int {
        val usable = min(screenDp, WRAP) - PAD * 2
        // n columns have only n−1 gaps, hence the extra GAP. For 1080dp: min(1080, 860) − 32 =
        // 828, and (828 + 12) / 252 = 3. Narrow screens still get 1.
        return ((usable + GAP) / (MIN + GAP)).coerceAtLeast(1)
    }
}
