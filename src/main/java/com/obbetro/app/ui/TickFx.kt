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

/**
 * Feedback animations played when a tick is made.
 */
class TickFx {
    /**
     * A resting value of 1 shows the mark fully drawn before any tick.
     */
    val draw = Animatable(1f)
    val pop = Animatable(1f)
    val rot = Animatable(0f)
    val pulse = Animatable(0f)
    val calm = Animatable(0f)
    val shards = Animatable(1f)
    var seeds: List<Triple<Float, Float, Float>> by mutableStateOf(emptyList())
    var runs by mutableStateOf(0)

    val ring = Animatable(1f)
    val ink = Animatable(1f)

    fun play(scope: CoroutineScope, reduce: Boolean, burst: Boolean, loop: Boolean = Design.loop.value) {
        runs += 1

        // the mark
        if (loop) {
            // Loop mode keeps the stroke whole and cuts off any draw-in left from an earlier
            // non-loop tick.
            scope.launch { draw.snapTo(1f) }
            if (reduce) {
                scope.launch {
                    ring.snapTo(1f) // reduced motion: no glowing edge
                    ink.snapTo(1f)
                    calm.snapTo(1f)
                    calm.animateTo(0f, tween(600, easing = FastOutSlowInEasing))
                }
                // Returning here skips the reduced-motion bloom below, so calm starts once, not
                // twice. Pop, rot, pulse and shards are left untouched.
                return
            }
            scope.launch {
                ring.snapTo(0f)
                ring.animateTo(1f, tween(260, easing = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)))
            }
            scope.launch {
                ink.snapTo(0f)
                // Ink starts 150 ms in, while the 260 ms ring is still running, and settles at 570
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
            return
        }
        // the pop & spawn
        val popEase = CubicBezierEasing(0.2f, 0.9f, 0.3f, 1.4f)
        scope.launch {
            pop.snapTo(1f)
            pop.animateTo(
                1f,
                keyframes {
                    durationMillis = 450
                    // Scale rises from 1 to 1.28 by 180 ms and returns to 1 at 450 ms. The 1.4
                    // control point lets each leg overshoot.
                    1.28f at 180 using popEase
                    1f at 450 using popEase
                },
            )
        }
        scope.launch {
            rot.snapTo(0f)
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
            seeds = List(16) {
                // Each seed is an angle in radians over a full turn, a distance of 60 to 120, and
                // a spin of -360 to 360.
                Triple(Random.nextFloat() * 6.2832f, 60f + Random.nextFloat() * 60f, Random.nextFloat() * 720f - 360f)
            }
            scope.launch {
                shards.snapTo(0f)
                shards.animateTo(1f, tween(900, easing = CubicBezierEasing(0.2f, 0.7f, 0.3f, 1f)))
            }
        }
    }
}
