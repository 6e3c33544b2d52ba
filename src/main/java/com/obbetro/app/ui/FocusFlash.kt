/*
 * Adds a "just changed" cue to an element. Each time on turns true, the chamfered background jumps
 * to accent2 at 45% strength and fades to transparent over 1100 ms. When outline is set, a steady
 * 3 dp accent border is drawn as well.
 */
package com.obbetro.app.ui

import androidx.compose.animation.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

/** Post-change "what just moved" cue: a one-shot 1.1s chamfer wash + steady 3dp
 *  accent outline (the outline defaults to [on]). */
fun Modifier.focusFlash(on: Boolean, outline: Boolean = on): Modifier = composed {
    val p = LocalPalette.current
    val a = remember { Animatable(Color.Transparent) }
    // Keyed on on, so only a change to true restarts the flash at full strength; a false value
    // starts nothing.
    LaunchedEffect(on) {
        if (on) {
            a.snapTo(lerp(Color.Transparent, p.accent2, 0.45f))
            a.animateTo(Color.Transparent, tween(1100))
        }
    }
    var m = this
    if (outline) m = m.border(3.dp, p.accent, Chamfer7)
    m.background(a.value, Chamfer7)
}
