package com.obbetro.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Sizes and colours of the badge loop.
 */
object BadgeRules {
    /** Loop size. */
    const val LOOP_SIZE = 18

    const val LOOP_X = 24

    const val LOOP_LIFT = 6

    /** Ring width. */
    const val RING = 2

    /** Font size for the badge text: smaller as the text gets longer. */
    fun loopFont(text: String): Int = when {
        // Empty text also lands here. Sizes pair with loopFace: 11 on 18, 10 on 22, 9 on 26.
        text.length <= 1 -> 11
        text.length == 2 -> 10
        else -> 9
    }

    /** Loop face size for the badge text: wider as the text gets longer. */
    fun loopFace(text: String): Int = when {
        // Grows 4 per extra character, capped at three; one character matches LOOP_SIZE.
        text.length <= 1 -> 18
        text.length == 2 -> 22
        else -> 26
    }

    /** Badge red on a light theme. */
    const val DAY = 0xFFD92D3A

    /** Badge red on a dark theme. */
    const val NIGHT = 0xFFDE2E3C

    /** The badge red for the current theme. */
    fun red(dark: Boolean): Color = Color(if (dark) NIGHT else DAY)
}
