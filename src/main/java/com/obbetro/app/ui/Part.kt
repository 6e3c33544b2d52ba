/*
 * Holds per-item motion state: x, y, vx, vy, r and life change, while other fields stay fixed, and
 * life starts at 0.
 */
package com.obbetro.app.ui

import androidx.compose.ui.graphics.Color

internal class Part(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    var r: Float,
    val vr: Float,
    val s: Float,
    val c: Color,
    val sh: Int,
    var life: Int = 0,
    val max: Int,
)
