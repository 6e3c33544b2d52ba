/*
 * Holds app-wide Compose state flags taken from a server user map, and hands out shapes and
 * spacings that switch to fixed loop values when the loop flag is on.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Loop design switches, read from the user map sent by the server.
object Design {
    val cap = mutableStateOf(false)
    val loop = mutableStateOf(false)
    val cdGone = mutableStateOf(false)
    fun from(user: Map<String, Any?>?) {
        // A null map returns early, so the earlier flags stay as they were.
        val u = user ?: return
        // Only the key's presence counts, so {"design": null} still sets cap.
        cap.value = "design" in u
        // Only the exact string loop sets this flag; {"design":"grid"} gives cap true and loop
        // false.
        loop.value = cap.value && u["design"] == "loop"
        kid.value = u["kind"] == "child"
    }
    // Countdowns need a server-chosen design and must not have been switched off.
    val countdowns get() = cap.value && !cdGone.value

    /**
     * Classic values pass through unchanged unless loop is on.
     */
    fun shape(classic: Shape, r: Dp = 14.dp): Shape = if (loop.value) RoundedCornerShape(r) else classic
    fun gap(classic: Dp): Dp = if (loop.value) 6.dp else classic
    val STRIPE = 5.dp
    fun stripe(classic: Dp): Dp = if (loop.value) STRIPE else classic
    fun pill(classic: Shape): Shape = if (loop.value) LoopShapes.pill else classic
    fun circle(classic: Shape): Shape = if (loop.value) LoopShapes.circle else classic
    fun menu(classic: Shape): Shape = if (loop.value) LoopShapes.menu else classic
    fun sheet(classic: Shape): Shape = if (loop.value) LoopShapes.sheet else classic
    val kid = mutableStateOf(false)
}
