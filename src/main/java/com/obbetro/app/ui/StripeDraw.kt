package com.obbetro.app.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws a full-height stripe at the left edge: muted when s is null, accent otherwise.
class StripeDraw(
    private val s: Map<String, Any?>?,
    private val p: Palette
) : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        val accent = if (s == null) p.muted else p.accent
        val h = drawBehind.size.height
        // The rect has no offset, so it starts at the left edge, and its width is
        // Design.stripe(4.dp) in pixels.
        drawBehind.drawRect(
            accent,
            size = Size(
                drawBehind.run { Design.stripe(4.dp).toPx() },
                h
            )
        )
    }
}
