/*
 * Draws a list row that the user can drag sideways to reveal a colored action background behind
 * it. The row's horizontal offset lives in an Animatable. A drag start claims the shared OpenSwipe
 * key, each drag step snaps the offset, and the drag end either commits an action or settles the
 * row at a resting offset. Because OpenSwipe holds a single key, a drag on another row flips
 * isOpen to false here, and the LaunchedEffect then animates this row shut. TrayAction draws each
 * fixed-width button in the left-drag tray.
 */
package com.obbetro.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Key of the single row whose tray is currently open. */
val OpenSwipe = mutableStateOf<String?>(null)

/**
 * Drag-to-reveal swipe row. Left drag reveals a tray (Delete, plus Next Day
 * when [nextDay] is set); where the drag settles is decided by `SwipeRules`.
 * Right drag past 35% of the row width invokes [onTick]. Drags starting
 * within 24dp of a screen edge are ignored. Only one row is open at a time
 * via [OpenSwipe]; when disabled, [content] is rendered bare.
 */
@Composable
fun SwipeDelete(
    key: String,
    enabled: Boolean,
    onDelete: () -> Unit,
    nextDay: (() -> Unit)? = null,
    /** Invoked when a right swipe passes the tick threshold. */
    onTick: (() -> Unit)? = null,
    rightIcon: ImageVector = Icons.Filled.Check,
    rightLabel: String = "Done",
    content: @Composable () -> Unit,
) {
    // A disabled row returns before any state or gesture handling is set up, so it never reacts to
    // drags.
    if (!enabled) { content(); return }
    val pal = LocalPalette.current
    val density = LocalDensity.current
    val actionW = 76.dp
    // Each tray action is 76dp wide, so the tray is 152dp with Next Day. At a density of 2 that is
    // 304px, and at a density of 1 it is 76px.
    val actionsPx = with(density) { (actionW * (if (nextDay != null) 2 else 1)).toPx() }
    // Keyed on key, so a row that now shows a different key starts from a zero offset.
    val off = remember(key) { Animatable(0f) }
    var rowWidth by remember { mutableFloatStateOf(0f) }
    var rowX by remember { mutableFloatStateOf(0f) }
    var ignore by remember { mutableStateOf(false) }
    val edgePx = with(density) { 24.dp.toPx() }
    val screenW = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    val scope = rememberCoroutineScope()
    val isOpen = OpenSwipe.value == key
    // Clears OpenSwipe only while this row still owns it, so closing never wipes another row's
    // claim.
    fun close() { scope.launch { off.animateTo(0f) }; if (OpenSwipe.value == key) OpenSwipe.value = null }
    LaunchedEffect(isOpen) { if (!isOpen && off.value != 0f) off.animateTo(0f) }

    // Both thresholds are fractions of the measured width. For a 1000px row, an offset of -650
    // arms delete (past 600) and 400 arms the right action (past 350). A width of 0 arms neither.
    val deleteArmed = rowWidth > 0f && -off.value > rowWidth * 0.6f
    val rightArmed = rowWidth > 0f && off.value > rowWidth * 0.35f
    // Without onTick, right drags are clamped to zero further down.
    val tickOk = onTick != null
    // The drag gesture outlives recompositions: it calls the newest actions, not the first ones.
    val onDeleteNow by rememberUpdatedState(onDelete)
    val onTickNow by rememberUpdatedState(onTick)
    Box(Modifier.fillMaxWidth()
        .onSizeChanged { rowWidth = it.width.toFloat() }
        .onGloballyPositioned { rowX = it.positionInWindow().x }
        .testTag("swipe-$key")) {
        // The right-side background appears only while the row is pulled right. Its color depends
        // on whether rightLabel equals "Done".
        if (off.value > 0f) Box(Modifier.matchParentSize().clip(Design.shape(RectangleShape, 14.dp))
            .background(if (rightLabel == "Done") pal.ok else pal.accent2).padding(start = 18.dp),
            contentAlignment = Alignment.CenterStart) {
            Icon(rightIcon, rightLabel, Modifier.size(26.dp).scale(if (rightArmed) 1.1f else 1f).alpha(if (rightArmed) 1f else 0.55f), tint = pal.bg)
        }
        // Once delete is armed, the whole tray turns the danger color and Next Day is dropped,
        // leaving only Delete.
        if (off.value < 0f) Row(Modifier.matchParentSize().clip(Design.shape(RectangleShape, 14.dp))
            .background(if (deleteArmed) pal.danger else Color.Transparent), horizontalArrangement = Arrangement.End) {
            // Both tray buttons close the row before running their action.
            if (!deleteArmed && nextDay != null) TrayAction(Icons.AutoMirrored.Filled.ArrowForward, "Next Day", pal.accent2, pal.card, "sw-next") { close(); nextDay() }
            TrayAction(Icons.Filled.Delete, "Delete", pal.danger, pal.bg, "sw-delete") { close(); onDelete() }
        }
        // The pointerInput keys restart the gesture detector when the row key, the tray width or
        // the availability of onTick changes, since the handlers capture those values.
        Box(
            Modifier
                .offset { IntOffset(off.value.roundToInt(), 0) }
                .pointerInput(key, actionsPx, tickOk) {
                    // Touch x is made window-relative by adding rowX. Drags that begin within
                    // edgePx of either screen edge set ignore and leave the row untouched until
                    // the drag ends.
                    detectHorizontalDragGestures(
                        onDragStart = { p ->
                            val x = rowX + p.x // window-relative touch x
                            ignore = x < edgePx || x > screenW - edgePx
                            if (!ignore) OpenSwipe.value = key
                        },
                        onDragCancel = { ignore = false; close() },
                        onHorizontalDrag = { change, dx ->
                            if (!ignore) {
                                // Left drags stop at -rowWidth. Right drags stop at rowWidth only
                                // when a tick action exists. For example, with a 1000px row, an
                                // offset of -990 and a dx of -30 gives -1000.
                                val newOff = (off.value + dx).coerceIn(-rowWidth, if (tickOk) rowWidth else 0f)
                                // Claim the drag only once the row actually moves, so a drag
                                // it can't move falls through to the scroller underneath.
                                if (newOff != off.value) change.consume()
                                // snapTo suspends, so each drag step launches it on the remembered
                                // scope.
                                scope.launch { off.snapTo(newOff) }
                            }
                        },
                        onDragEnd = {
                            if (ignore) ignore = false
                            else if (off.value > 0f) { // right: tick commit
                                // The payoff check runs before the spring back, because afterwards
                                // the offset is 0 and the check would always fail.
                                val payoff = rowWidth > 0f && off.value > rowWidth * 0.35f
                                scope.launch {
                                    off.animateTo(0f)
                                    if (OpenSwipe.value == key) OpenSwipe.value = null
                                    // The tick runs only after the row has returned to rest and
                                    // released OpenSwipe.
                                    if (payoff) onTickNow?.invoke()
                                }
                            } else when (val s = SwipeRules.settle(off.value, rowWidth, actionsPx)) {
                                -1f -> scope.launch { // Delete commit
                                    // The row slides fully off, onDelete runs, and then the offset
                                    // snaps back to 0, so the composable is not left displaced if
                                    // it stays on screen.
                                    off.animateTo(-rowWidth)
                                    onDeleteNow()
                                    off.snapTo(0f)
                                    OpenSwipe.value = null
                                }
                                else -> scope.launch {
                                    // Any other result is a resting offset. Settling at 0 closes
                                    // the row, and the row then gives up its OpenSwipe claim.
                                    off.animateTo(s)
                                    if (s == 0f && OpenSwipe.value == key) OpenSwipe.value = null
                                }
                            }
                        },
                    )
                },
        ) { content() }
    }
}

/**
 * Draws one tray button, an icon above a small label, that fills the row height. Its 76dp width
 * matches actionW, so the buttons together span exactly actionsPx.
 */
@Composable
private fun TrayAction(icon: ImageVector, label: String, bg: Color, fg: Color, tag: String, onClick: () -> Unit) {
    Column(Modifier.width(76.dp).fillMaxHeight().background(bg).clickable(onClick = onClick).testTag(tag),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, tint = fg)
        // The label weight switches between SemiBold and Bold depending on Design.loop.
        Text(label, color = fg, fontSize = 12.sp, fontWeight = if (Design.loop.value) FontWeight.SemiBold else FontWeight.Bold)
    }
}
