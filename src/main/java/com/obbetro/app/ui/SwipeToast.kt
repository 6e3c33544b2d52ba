/*
 * Shows the current snackbar message as a toast that can be swiped sideways to dismiss, or that
 * dismisses itself when its timeout runs out. SwipeSnackbarHost watches the host state and hands
 * each message to SwipeToast through an animated swap. SwipeToast keys its per-message state
 * (swipe offset, hold flag, bar fraction, gone flag) on the data, so each new message starts
 * fresh. A frame loop advances a ToastClock and pauses it while a pointer is down, and two pointer
 * handlers feed the hold flag and the drag offset. The swipe path and the timeout path both set
 * gone before dismissing, so they never both dismiss the same message.
 */
package com.obbetro.app.ui

import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Snackbar host that shows each message as a single swipe-dismissible toast; [SwipeToast]
 * owns the visuals, the swipe motion and the timeout.
 */
@Composable
fun SwipeSnackbarHost(
    state: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // AnimatedContent keys on the current snackbar data, so each toast enters and leaves as one unit.
    val data = state.currentSnackbarData
    // Each content slot receives its own target, so an outgoing toast keeps rendering its old data
    // while it fades out, and a null target renders nothing.
    AnimatedContent(
        targetState = data,
        modifier = modifier,
        transitionSpec = {
            // enter: 150ms fade + 0.9->1 scale; exit: 75ms fade.
            (fadeIn(tween(150)) +
                scaleIn(tween(150), initialScale = 0.9f)) togetherWith
                (fadeOut(tween(75)))
        },
        label = "toast",
    ) { current ->
        if (current != null) SwipeToast(current)
    }
}

/**
 * Renders one message; the state remembered with data as key resets when the message changes,
 * while widthPx and scope carry over.
 */
@Composable
private fun SwipeToast(data: SnackbarData) {
    val visuals = data.visuals
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val a11y = LocalAccessibilityManager.current

    // Reduced motion: the animator duration scale is 0 when the toast appears.
    val reduced = remember {
        // If reading the setting throws, the result is false and normal motion is used; remember
        // without keys reads it only once for this composable.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }

    // Timeout: the rules give the base duration, the accessibility manager may stretch it;
    // an hour or more counts as no timeout.
    val floorMs = ToastRules.durationMs(visuals.duration)
    // A null base duration passes through let as null, meaning no timeout; with no accessibility
    // manager the base value is kept. For example, a recommendation of 10,000 ms is kept, while
    // 3,600,000 becomes null.
    val timeoutMs = remember(data) {
        floorMs?.let { tFmRequested ->
            val t = a11y?.calculateRecommendedTimeoutMillis(
                tFmRequested,
                containsIcons = true,
                containsText = true,
                containsControls = visuals.actionLabel != null,
            ) ?: tFmRequested
            if (t < 3_600_000L) t else null
        }
    }
    // When there is no timeout, the clock is null, so the frame loop exits at once and no progress
    // bar is drawn.
    val clock = remember(data) { timeoutMs?.let { ToastClock(it) } }

    // Starts at 1, a full bar, and is overwritten from the clock every frame.
    var fraction by remember(data) { mutableFloatStateOf(1f) }
    // Written by the first pointer handler and read by the frame loop and the bar colour.
    var held by remember(data) { mutableStateOf(false) }
    // Horizontal offset in pixels; it drives both the translation and the alpha.
    val swipeX = remember(data) { Animatable(0f) }
    // It is 0 until the first measurement, so early swipes pass a width of 0 to ToastRules.
    var widthPx by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Set once the toast is on its way out, so only one path dismisses it.
    var gone by remember(data) { mutableStateOf(false) }

    // Swipe dismissal: flies out to the target unless motion is reduced, then dismisses.
    fun dismissBySwipe(target: Float): Job = scope.launch {
        // A second swipe, or a swipe after the timeout has fired, does nothing.
        if (gone) return@launch
        gone = true
        // With reduced motion there is no fly-out; the toast dismisses at its current offset.
        if (!reduced) swipeX.animateTo(target, tween(180))
        // Called after the animation so the toast visibly leaves first.
        data.dismiss()
    }

    // Timeout clock: ticks every frame, pauses while held, dismisses on expiry.
    LaunchedEffect(data, clock) {
        val c = clock ?: return@LaunchedEffect
        while (true) {
            // Suspends until the next frame; the hold state changes only on transitions, and the
            // block returns the tick result as the expired flag.
            val expired = withFrameMillis { now ->
                if (held) c.hold(now) else if (c.held) c.release(now)
                c.tick(now)
            }
            // Copied into state so the bar width recomposes.
            fraction = c.fraction
            // Skips the dismiss if a swipe is already in flight; returning ends the loop.
            if (expired && !gone) {
                gone = true
                data.dismiss()
                return@LaunchedEffect
            }
        }
    }

    val accentFill = LocalPalette.current.accentFill

    Box(
        modifier = Modifier
            .testTag("toast")
            .onSizeChanged { widthPx = it.width }
            .graphicsLayer {
                translationX = swipeX.value
                // Alpha is derived by ToastRules from the current offset and the measured width.
                alpha = ToastRules.alpha(swipeX.value, widthPx.toFloat())
            }
            // Polite live region plus a custom dismiss action.
            .semantics(mergeDescendants = false) {
                liveRegion = LiveRegionMode.Polite
                // This action calls dismiss directly, with no fly-out and without setting gone;
                // returning true reports it as handled.
                customActions = listOf(
                    CustomAccessibilityAction("Dismiss") {
                        data.dismiss()
                        true
                    },
                )
            }
            .pointerInput(data) {
                // Initial pass: any press on the toast counts as holding it.
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees events before the drag detector, and nothing is
                        // consumed here, so dragging still works.
                        val ev = awaitPointerEvent(PointerEventPass.Initial)
                        // Becomes false once no pointer is pressed, which lets the frame loop
                        // release the clock.
                        held = ev.changes.any { it.pressed }
                    }
                }
            }
            .pointerInput(data) {
                // A single tracker per pointerInput block, reset at every drag start.
                val velocity = VelocityTracker()
                // Each move consumes the change, records the position for velocity, and snaps the
                // offset by the drag amount; on drag end, ToastRules decides between dismissing
                // and springing back.
                detectHorizontalDragGestures(
                    onDragStart = { velocity.resetTracking() },
                    onDragEnd = {
                        val vx = velocity.calculateVelocity().x
                        val w = widthPx.toFloat()
                        if (ToastRules.dismisses(swipeX.value, vx, w, density)) {
                            // The fly-out target comes from ToastRules using the current offset,
                            // the velocity and the width.
                            dismissBySwipe(ToastRules.flyTo(swipeX.value, vx, w))
                        } else {
                            scope.launch {
                                // A damping ratio of 0.7 lets the spring overshoot slightly on its
                                // way back to 0.
                                swipeX.animateTo(0f, spring(dampingRatio = 0.7f))
                            }
                        }
                    },
                    onDragCancel = {
                        scope.launch {
                            // A cancelled drag returns the toast to 0 the same way.
                            swipeX.animateTo(0f, spring(dampingRatio = 0.7f))
                        }
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()
                        velocity.addPosition(change.uptimeMillis, change.position)
                        scope.launch { swipeX.snapTo(swipeX.value + dragAmount) }
                    },
                )
            },
    ) {
        MoverSnack(data)

        // Bottom progress bar.
        if (clock != null) {
            // The overlay matches the toast's size, is inset 16dp and clipped, and its BottomStart
            // alignment makes the bar shrink toward the left edge; a fraction of 0.5 fills half
            // the inner width.
            Box(
                Modifier.matchParentSize().padding(horizontal = 16.dp).clipToBounds(),
                contentAlignment = Alignment.BottomStart,
            ) {
                Box(
                    Modifier
                        // Reduced motion: static full-width bar.
                        .fillMaxWidth(if (reduced) 1f else fraction)
                        .height(3.dp)
                        .background(
                            // Dimmed while held.
                            accentFill.copy(alpha = if (held) 0.55f else 1f),
                        )
                        .testTag("toast-bar"),
                )
            }
        }
    }
}
