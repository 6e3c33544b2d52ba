/*
 * Keeps a set of animated values that play() restarts whenever a tick is made, while the Modifier
 * extensions and TickShards read those values during drawing, so each frame shows the current
 * progress. play launches each animation in its own coroutine on the given scope, so they run side
 * by side, and each one snaps to its start value first so a repeated tick restarts it. The loop
 * flag picks between a ring-then-ink sequence and a left-to-right sweep of draw, and reduce cuts
 * the effect down to a fading calm overlay. With burst set, play refills seeds, which TickShards
 * turns into 16 confetti triangles.
 */
package com.obbetro.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Feedback animations played when a tick is made.
 */
class TickFx {
    /**
     * Fraction of the width left visible by tickDraw; resting at 1 shows the whole mark before any
     * play.
     */
    val draw = Animatable(1f)
    val pop = Animatable(1f)
    val rot = Animatable(0f)
    /**
     * tickPulse draws only while this is strictly between 0 and 1, so both resting values draw
     * nothing.
     */
    val pulse = Animatable(0f)
    val calm = Animatable(0f)
    /**
     * Resting at 1 makes TickShards draw nothing until a burst resets it to 0.
     */
    val shards = Animatable(1f)
    /**
     * Each triple is an angle in radians, a flight distance in dp and a total spin in degrees,
     * consumed by TickShards.
     */
    var seeds: List<Triple<Float, Float, Float>> by mutableStateOf(emptyList())
    /**
     * Incremented on every call, before either early return.
     */
    var runs by mutableStateOf(0)

    val ring = Animatable(1f)
    val ink = Animatable(1f)

    fun play(scope: CoroutineScope, reduce: Boolean, burst: Boolean, loop: Boolean = Design.loop.value) {
        runs += 1

        // the mark
        if (loop) {
            // In loop mode draw is pinned to 1, so the sweep clip never hides the mark.
            scope.launch { draw.snapTo(1f) }
            if (reduce) {
                scope.launch {
                    ring.snapTo(1f) // reduced motion: no glowing edge
                    ink.snapTo(1f)
                    calm.snapTo(1f)
                    calm.animateTo(0f, tween(600, easing = FastOutSlowInEasing))
                }
                // Returning here skips the second reduce block below, so calm is started only once
                // on this path.
                return
            }
            scope.launch {
                ring.snapTo(0f)
                ring.animateTo(1f, tween(260, easing = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)))
            }
            scope.launch {
                ink.snapTo(0f)
                // The ink starts 150 ms after ring, so it ends at 570 ms while ring is done at 260
                // ms.
                delay(150)
                ink.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
            }
        } else {
            scope.launch {
                draw.snapTo(0f)
                draw.animateTo(1f, tween(180, easing = CubicBezierEasing(0.3f, 0.7f, 0.4f, 1f)))
            }
        }

        // reduced motion: no pop, no spawn, just a soft bloom
        if (reduce) {
            scope.launch {
                calm.snapTo(1f)
                calm.animateTo(0f, tween(600, easing = FastOutSlowInEasing))
            }
            // On the non-loop path the draw sweep above has already started; this return then
            // skips pop, wobble, pulse and shards.
            return
        }
        // the pop & spawn
        val popEase = CubicBezierEasing(0.2f, 0.9f, 0.3f, 1.4f)
        scope.launch {
            pop.snapTo(1f)
            // Start and target are both 1; the keyframes overshoot to 1.28 at 180 ms and settle
            // back by 450 ms.
            pop.animateTo(
                1f,
                keyframes {
                    durationMillis = 450
                    1.28f at 180 using popEase
                    1f at 450 using popEase
                },
            )
        }
        scope.launch {
            rot.snapTo(0f)
            // Tilts to -6 degrees on the same 180/450 ms timing as pop, so scale and wobble peak
            // together.
            rot.animateTo(
                0f,
                keyframes {
                    durationMillis = 450
                    (-6f) at 180 using popEase
                    0f at 450 using popEase
                },
            )
        }
        scope.launch {
            pulse.snapTo(0f)
            pulse.animateTo(1f, tween(550, easing = CubicBezierEasing(0f, 0f, 0.58f, 1f)))
        }
        if (burst) {
            // 6.2832 is about 2π, so the angle spans a full circle; nextFloat 0.5 gives about 3.14
            // rad (pointing left), a distance of 60 + 30 = 90 dp and zero spin.
            seeds = List(16) {
                Triple(Random.nextFloat() * 6.2832f, 60f + Random.nextFloat() * 60f, Random.nextFloat() * 720f - 360f)
            }
            // Without burst, shards is not reset, so it stays at 1 and TickShards draws nothing.
            scope.launch {
                shards.snapTo(0f)
                shards.animateTo(1f, tween(900, easing = CubicBezierEasing(0.2f, 0.7f, 0.3f, 1f)))
            }
        }
    }
}

/** Palette dei coriandoli. */
val CONFETTI = listOf(
    Color(0xFF22E3FF),
    Color(0xFF8B5CF6),
    Color(0xFFC8F135),
    Color(0xFFFFD23F),
    Color(0xFFFF5DA2),
)

/** Feedback aptico della spunta: CONFIRM da API 30, altrimenti KEYBOARD_TAP. */
fun tickHaptic(view: View) {
    view.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP
    )
}

/** Onda di colore da [accent] a [ok] che avanza con [TickFx.pulse], più un velo
 * di [ok] proporzionale a [TickFx.calm]. */
fun Modifier.tickPulse(fx: TickFx, accent: Color, ok: Color): Modifier = drawBehind {
    val t = fx.pulse.value
    if (t > 0f && t < 1f) {
        // il fronte avanza fino al 60%, poi resta pieno e sfuma
        val front = if (t < 0.6f) 0.2f + 0.8f * (t / 0.6f) else 1f
        // At t = 0.3 the front is 0.2 + 0.8 × 0.5 = 0.6 of the width with fade 0.95; at t = 0.8 it
        // is full width with fade 0.9 × 0.5 = 0.45.
        val fade = if (t < 0.6f) 1f - 0.1f * (t / 0.6f) else 0.9f * (1f - (t - 0.6f) / 0.4f)
        // The gradient ends at the front edge, so the whole accent-to-ok ramp fits inside the
        // drawn part.
        drawRect(
            Brush.horizontalGradient(
                listOf(accent.copy(alpha = 0.35f), ok.copy(alpha = 0.35f)),
                startX = 0f,
                endX = size.width * front,
            ),
            size = size.copy(width = size.width * front),
            alpha = fade.coerceIn(0f, 1f),
        )
    }
    val vs = fx.calm.value
    // At calm 1 the overlay is 0.35 alpha and fades to nothing as calm returns to 0.
    if (vs > 0f) drawRect(ok.copy(alpha = vs * 0.35f))
}

/** Pop di scala + wobble. */
fun Modifier.tickPop(fx: TickFx): Modifier = graphicsLayer {
    // Both axes use the same value, so the content scales uniformly about the layer's pivot.
    scaleX = fx.pop.value
    scaleY = fx.pop.value
    rotationZ = fx.rot.value
}

/** Sweep orizzontale quando compare la spunta. */
fun Modifier.tickDraw(fx: TickFx): Modifier = graphicsLayer {
    // Without clip the custom shape would not cut off the content.
    clip = true
    val r = fx.draw.value
    // A new shape is built per layer update so it captures the current r.
    shape = object : Shape {
        override fun createOutline(
            size: Size,
            layoutDirection: LayoutDirection,
            density: Density,
        ): Outline =
            Outline.Rectangle(Rect(0f, 0f, size.width * r, size.height))
    }
}

/** Coriandoli: triangolini che volano dal centro verso l'esterno, ruotando e
 * svanendo man mano che [TickFx.shards] arriva a 1. */
@Composable
fun TickShards(fx: TickFx, colors: List<Color>, modifier: Modifier = Modifier) {
    // Reading the animated value here makes the composable recompose on each frame of the shards
    // animation.
    val p = fx.shards.value
    if (p >= 1f || fx.seeds.isEmpty()) return
    Canvas(modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val sw = 10.dp.toPx()
        val sh = 14.dp.toPx()
        // The triangle points up and is centred on the origin, so the rotate below spins it about
        // its own middle.
        val tri = Path().apply {
            moveTo(0f, -sh / 2)
            lineTo(sw / 2, sh / 2)
            lineTo(-sw / 2, sh / 2)
            close()
        }
        fx.seeds.forEachIndexed { i, s ->
            val rng = s.first
            val dist = s.second
            val spin = s.third
            // Distance grows linearly with p: 90 dp at p = 0.5 puts the piece 45 dp from the
            // centre.
            val dd = dist.dp.toPx() * p
            val x = cx + cos(rng) * dd
            val y = cy + sin(rng) * dd
            translate(x, y) {
                rotate(spin * p, Offset.Zero) {
                    // Colours cycle by index, and alpha falls linearly to 0 as p reaches 1.
                    drawPath(tri, colors[i % colors.size], alpha = 1f - p)
                }
            }
        }
    }
}
