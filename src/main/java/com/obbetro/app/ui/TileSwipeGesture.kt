package com.obbetro.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sign

// The horizontal-drag path of one swipe gesture.
internal suspend fun AwaitPointerEventScope.tileSwipeGesture(
    edge: Float,
    screenWidth: Float,
    grip: Boolean,
    gripWidth: Float,
    anim: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    key: String,
    onSwiped: () -> Unit,
    leftLimit: Float,
    rightLimit: Float,
    band: Float,
    scope: CoroutineScope,
    rootX: MutableFloatState,
    ease: TweenSpec<Float>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Map to root coordinates and check the screen-edge exclusion.
    val dx = rootX.floatValue + down.position.x
    if (dx < edge || dx > screenWidth - edge) return
    // A drag starting left of `gripWidth` (card-local x) belongs to the grip,
    // not the swipe.
    if (grip && down.position.x < gripWidth) return

    var totalX = 0f
    var totalY = 0f
    var swiping = false
    val startOffset = anim.value
    var shown = startOffset
    while (true) {
        val event = awaitPointerEvent()
        val c = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!c.pressed) break
        val delta = c.positionChange()
        if (!swiping) {
            totalX += delta.x
            totalY += delta.y
            // Horizontal travel must exceed 1.5 times the vertical before the drag counts as a
            // swipe.
            if (abs(totalX) >= threshold && abs(totalX) >= abs(totalY) * 1.5f) {
                swiping = true
                OpenSwipe.value = key
                onSwiped()
                // The slop already travelled is applied at once, so the card does not lag behind
                // the finger.
                shown = totalX + startOffset
            } else {
                if (abs(totalY) > threshold) break // vertical scroll wins
                continue
            }
        } else {
            shown += delta.x
        }
        c.consume()
        // RUBBER-BAND past the per-side limit: heavy resistance beyond it (never
        // a hard stop).
        val bounded = when (val limit = if (shown < 0f) leftLimit else rightLimit) {
            // A zero limit disables that side, so the card stays at 0.
            0f -> 0f
            else -> if (abs(shown) > limit) {
                // With limit 100 and band 40, shown 180 gives 100 + 80/4 = 120; shown 400 caps the
                // extra at 40, giving 140.
                sign(shown) * (limit + band.coerceAtMost((abs(shown) - limit) / 4f))
            } else {
                shown
            }
        }
        scope.launch { snapOffset(anim, bounded) }
    }
    if (swiping) {
        val final = anim.value
        val limit = if (final < 0f) leftLimit else rightLimit
        // Commit only a reveal ending past half of its limit; else spring
        // closed. Committing pins the offset to the limit.
        val settle = if (limit > 0f && abs(final) > limit / 2) sign(final) * limit else 0f
        scope.launch { animateOffset(anim, settle, ease) }
        // Cleared only while this tile still holds it, so another tile's open state survives.
        if (settle == 0f && OpenSwipe.value == key) OpenSwipe.value = null
    }
}
