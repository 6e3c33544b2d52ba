/*
 * Implements drag-to-reorder in a container. Rows and grips record their bounds, in root
 * coordinates, into a shared DragHost keyed by string. The host's pointer loop hit-tests each
 * touch against those maps to choose a key. During a drag it writes the finger position, grab
 * offset and dragging key back into the host, and reports moves, drops and edge proximity through
 * callbacks. dragLift reads the same host fields to draw the chosen row under the finger, and
 * slidePlacement animates elements when their placement changes.
 */
package com.obbetro.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.zIndex
import kotlinx.coroutines.launch

/**
 * Drag gesture engine: a drag starts on a grip, or on a row after a long press
 * when the host allows it. The drag session reads events in the Initial pass.
 */
@Composable
fun Modifier.dragHost(
    host: DragHost,
    onStart: (String) -> Unit = {},
    onMove: (String, Float) -> Unit,
    onDrop: (String) -> Unit,
    onEdge: (Float) -> Unit = {},
): Modifier {
    // The gesture loop restarts only when host changes, so updated state lets it keep calling the
    // newest lambdas.
    val start by rememberUpdatedState(onStart)
    val move by rememberUpdatedState(onMove)
    val drop by rememberUpdatedState(onDrop)
    val edge by rememberUpdatedState(onEdge)
    val haptics = LocalHapticFeedback.current
    return dragHostLoop(
        host,
        onStart = {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            start(it)
        },
        onMove = { k, f -> move(k, f) },
        onDrop = {
            drop(it)
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        },
        onEdge = { edge(it) },
    )
}

/**
 * Records the container's root bounds, then handles one gesture per pointer-down; every callback
 * receives the key chosen at the down.
 */
private fun Modifier.dragHostLoop(
    host: DragHost,
    onStart: (String) -> Unit,
    onMove: (String, Float) -> Unit,
    onDrop: (String) -> Unit,
    onEdge: (Float) -> Unit,
): Modifier =
    onGloballyPositioned { host.self = it.boundsInRoot() }
        .pointerInput(host) {
            val slop = viewConfiguration.touchSlop
            val longMs = viewConfiguration.longPressTimeoutMillis
            awaitEachGesture {
                // The Initial pass with requireUnconsumed false sees the down before children do,
                // even if it is already consumed.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // Down positions are local to the container; adding its root top-left makes them
                // comparable with grip and row bounds stored in root coordinates.
                val pos = down.position + host.self.topLeft
                // Grips take priority over rows; when several rectangles contain the point, the
                // map's iteration order picks the first.
                val grip = host.grips.entries.firstOrNull { it.value.contains(pos) }?.key
                val key = grip ?: when {
                    // With no grip hit and long press off, the gesture returns without consuming,
                    // so children handle the touch normally.
                    !host.longPress -> return@awaitEachGesture
                    else -> {
                        val held = host.rows.entries.firstOrNull { it.value.contains(pos) }?.key
                            ?: return@awaitEachGesture
                        // Non-null when the pointer lifted or moved past the slop before the timeout
                        val ended = withTimeoutOrNull(longMs) {
                            var gone = false
                            // Exits when the tracked pointer disappears, lifts, or moves beyond
                            // the touch slop from the down point.
                            while (!gone) {
                                val c = awaitPointerEvent(PointerEventPass.Initial).changes
                                    .firstOrNull { it.id == down.id }
                                gone = c == null || !c.pressed ||
                                    (c.position - down.position).getDistance() > slop
                            }
                            true
                        }
                        // A timeout yields null, meaning the finger stayed within slop for the
                        // whole long-press window; only then does the drag go on.
                        if (ended != null) return@awaitEachGesture
                        held  // long-press lift
                    }
                }
                // Consuming only after a key is chosen leaves ignored touches to children.
                down.consume()
                host.finger = if (host.vertical) pos.y else pos.x
                // grab is the finger's distance from the row's leading edge: with the row top at
                // 200 and the finger at 230, grab is 30. If no bounds are found, grab is 0.
                host.grab = host.rows[host.rowOf(key)]?.let {
                    host.finger - (if (host.vertical) it.top else it.left)
                } ?: 0f
                host.dragging = key
                onStart(key)
                try {
                    var ev = awaitPointerEvent(PointerEventPass.Initial)
                    while (true) {
                        val change = ev.changes.firstOrNull { it.id == down.id }
                        // A missing or released pointer ends the drag with a drop.
                        if (change == null || !change.pressed) {
                            change?.consume()
                            onDrop(key)
                            break
                        }
                        // Stationary events are skipped, so onMove fires only on real motion.
                        if (change.positionChange() != Offset.Zero) {
                            change.consume()
                            val p = change.position + host.self.topLeft
                            val axis = if (host.vertical) p.y else p.x
                            host.finger = axis
                            onMove(key, axis)
                            val top = if (host.vertical) host.self.top else host.self.left
                            val bottom = if (host.vertical) host.self.bottom else host.self.right
                            val band = 56.dp.toPx()
                            // Within 56dp of either end, the edge callback gets a third of the
                            // depth into the band, signed. For example, with top 0, a 150px band
                            // and axis 30, it gets -40. Values are negative near the start and
                            // positive near the end.
                            if (axis < top + band) onEdge(-((top + band) - axis) / 3f)
                            else if (axis > bottom - band) onEdge((axis - (bottom - band)) / 3f)
                        }
                        ev = awaitPointerEvent(PointerEventPass.Initial)
                    }
                } finally {
                    // Clearing in finally also resets dragging when the gesture is cancelled,
                    // though onDrop is then not called.
                    host.dragging = null
                }
            }
        }

/**
 * Publishes the row's root bounds under its key for hit-testing and lift positioning, and removes
 * the entry when the row leaves composition or host or key change.
 */
@Composable
fun Modifier.dragRow(host: DragHost, key: String): Modifier {
    // Row bounds never outlive the row.
    DisposableEffect(host, key) {
        onDispose { host.rows.remove(key) }
    }
    return onGloballyPositioned { host.rows[key] = it.boundsInRoot() }
}

/** Lifted row: follows the finger, raised, scaled and shadowed. */
fun Modifier.dragLift(host: DragHost, row: String, shape: Shape): Modifier =
    zIndex(if (host.lifted == row) 1f else 0f).graphicsLayer {
        if (host.lifted == row) {
            // The translation cancels the row's laid-out edge and the grab: finger 300, grab 30
            // and top 200 give 70, so the grabbed point stays under the finger.
            host.rows[row]?.let { r ->
                val main = host.finger - host.grab - (if (host.vertical) r.top else r.left)
                if (host.vertical) translationY = main else translationX = main
            }
            scaleX = 1.03f
            scaleY = 1.03f
            alpha = 0.94f
            shadowElevation = 14.dp.toPx()
            this.shape = shape
            clip = false
        }
    }

/** Animates the element from its previous placement to its new one. */
fun Modifier.slidePlacement(): Modifier = composed {
    val scope = rememberCoroutineScope()
    // last holds the latest placement; anim is created at the first placement and tracks the drawn
    // position.
    var last by remember { mutableStateOf(IntOffset.Zero) }
    var anim by remember { mutableStateOf<Animatable<IntOffset, AnimationVector2D>?>(null) }
    // The drawn offset is anim's value minus the new placement. A move from y 100 to 200 first
    // draws at -100, so the element appears unmoved, then springs to 0 as the animation reaches
    // 200.
    onPlaced { coords ->
        val t = coords.positionInParent().round()
        val a = anim
        when {
            // The first placement only seeds the animation, with no motion.
            a == null -> anim = Animatable(t, IntOffset.VectorConverter)
            t != last -> scope.launch { a.animateTo(t, spring(stiffness = 400f)) }
        }
        last = t
    }.offset { anim?.let { it.value - last } ?: IntOffset.Zero }
}

/** Drag handle icon; a touch within its inflated bounds starts a drag. */
@Composable
fun DragGrip(host: DragHost, key: String, label: String, tint: Color, modifier: Modifier = Modifier, tag: String = "grip") {
    // Removing the grip's entry on dispose stops its rectangle from being hit-tested after the
    // grip is gone.
    DisposableEffect(host, key) { onDispose { host.grips.remove(key) } }
    // The recorded bounds grow by 10 pixels on each side, making the touch area larger than the
    // 24dp icon. The icon's own description is null; the label comes from semantics.
    Icon(
        Icons.Filled.DragIndicator, null,
        modifier = modifier.size(24.dp)
            .onGloballyPositioned { host.grips[key] = it.boundsInRoot().inflate(10f) }
            .semantics { contentDescription = label }
            .testTag(tag),
        tint = tint,
    )
}
