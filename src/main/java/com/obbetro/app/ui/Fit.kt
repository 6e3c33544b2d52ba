package com.obbetro.app.ui

import androidx.compose.ui.geometry.Offset

// Fit scales and offsets content coordinates onto the canvas.

class Fit(val s: Float, val ox: Float, val oy: Float) {
    fun toScreen(p: Offset): Offset {
        // Scale, then offset: s=2, ox=10 maps x=5 to 20.
        val x = p.x * s + ox
        val y = p.y * s + oy
        return Offset(x, y)
    }
}
