package com.obbetro.app.ui

import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/** Rectangle with its top-right and bottom-left corners cut off at 45°,
 *  by [cut] but never more than half the shorter side. */
class ChamferShape(private val cut: Dp) : Shape {
    override fun createOutline(
        size: androidx.compose.ui.geometry.Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val portion = with(density) { cut.toPx() }
        val w = size.width
        val h = size.height
        // The clamp keeps the two cuts from crossing: a 40×20 px box with a 16 px cut uses t = 10.
        val t = portion.coerceAtMost(minOf(w, h) / 2f)
        val p = Path().apply {
            // Clockwise from top-left, so the top-left and bottom-right corners stay square.
            moveTo(0f, 0f)
            lineTo(w - t, 0f)
            lineTo(w, t)
            lineTo(w, h)
            lineTo(t, h)
            lineTo(0f, h - t)
            close()
        }
        return Outline.Generic(p)
    }
}
