package com.obbetro.app.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared corner shapes. */
object LoopShapes {
    /**
     * The 50 is a percent, so the ends are fully rounded.
     */
    val pill: Shape = RoundedCornerShape(50)

    val circle: Shape = CircleShape

    val row: Shape = RoundedCornerShape(12.dp)

    val key: Shape = RoundedCornerShape(14.dp)

    val card: Shape = RoundedCornerShape(16.dp)

    val menu: Shape = RoundedCornerShape(18.dp)

    val dialog: Shape = RoundedCornerShape(24.dp)

    val sheet: Shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp) // top corners only

    /** Card corner radius for a cut: 6 up to 4 dp, 12 below 10 dp, else 16. */
    fun forCut(cut: Dp): Dp = when {
        // The bounds are exact: 4 dp gives 6 dp, and 10 dp gives 16 dp.
        cut <= 4.dp -> 6.dp
        cut < 10.dp -> 12.dp
        else -> 16.dp
    }
}
