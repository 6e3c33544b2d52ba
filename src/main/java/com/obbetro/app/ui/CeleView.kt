/*
 * Shows a celebration overlay whenever Cele.show holds a value: confetti sprites drawn on a
 * Canvas, plus a title card when the show has a title. A LaunchedEffect keyed on the show's seq
 * spawns sprites into a shared list through burst and runs a frame loop that moves them and writes
 * a tick state so the Canvas redraws. The same effect animates the card in and out, waits, then
 * clears the show. All per-show state is remembered by seq, so a new show starts with an empty
 * list and a fresh animation.
 */
package com.obbetro.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.Cele
import com.obbetro.app.Sfx
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shape codes stored in each Part; the Canvas draws TRI and STAR as paths and any other code, BAR
 * included, as a rectangle.
 */
private const val TRI = 0
private const val BAR = 1
private const val STAR = 2

/** Spawn `n` sprites radiating from (x,y), cycling through the given shapes
 *  and the confetti colors. */
private fun burst(into: MutableList<Part>, x: Float, y: Float, n: Int, power: Float, shapes: List<Int>) {
    repeat(n) {
        val a = Random.nextFloat() * 6.2832f
        val s = power * 0.4f + Random.nextFloat() * power  // spread from ~0.4p to 1.4p
        // The extra -power*0.55 on vertical speed throws sprites upward before gravity takes over.
        // Colours and shapes cycle by index, so with [TRI, BAR] sprites alternate. Lifetime is 110
        // to 179 frame steps.
        into.add(Part(
            x, y, cos(a) * s, sin(a) * s - power * 0.55f,
            Random.nextFloat() * 6.28f, (Random.nextFloat() - 0.5f) * 0.35f,
            5f + Random.nextFloat() * 7f, CONFETTI[it % CONFETTI.size], shapes[it % shapes.size],
            max = (110 + Random.nextFloat() * 70).toInt(),
        ))
    }
}

/** Celebration overlay: canvas sprites (rect/triangle/star) plus, when the show
 *  has a title, a squishy card with stars. Clears itself after the show's duration. */
@Composable
fun CeleOverlay() {
    val show by Cele.show.collectAsState()
    // While no show is active nothing is composed.
    val s = show ?: return
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Key the particle state per celebration so a new show starts fresh.
    val cele = s.seq
    // Read once per show, so a settings change takes effect on the next celebration.
    val reduce = remember(cele) { Sfx.reduceMotion(ctx) }

    // A plain list rather than snapshot state, so changing it never triggers a redraw by itself;
    // tick does that.
    val parts = remember(cele) { mutableListOf<Part>() }
    val tick = remember(cele) { mutableLongStateOf(0L) }
    val inA = remember(cele) { Animatable(0f) }

    BoxWithConstraints(Modifier.fillMaxSize().testTag("cele")) {
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        val dp = ctx.resources.displayMetrics.density
        val kidFx = s.style == "kid"

        LaunchedEffect(cele) {
            if (!reduce) {
                // A section show gets one burst near the right edge (45 sprites at 9dp power for
                // kid style, else 24 at 7dp). Other non-kid shows get one 110-sprite centre burst.
                // Kid shows get three bursts.
                if (s.big.kind == "section") {
                    burst(parts, w - 40 * dp, h * 0.4f, if (kidFx) 45 else 24, (if (kidFx) 9 else 7) * dp, if (kidFx) listOf(STAR, TRI, BAR) else listOf(TRI, BAR))
                } else if (!kidFx) {
                    burst(parts, w / 2, h * 0.4f, 110, 13 * dp, listOf(TRI, BAR))
                } else {
                    val K = listOf(STAR, TRI, BAR)
                    burst(parts, w * 0.2f, h * 0.75f, 120, 15 * dp, K)
                    // Child coroutines stagger the second and third kid bursts by 250 and 500 ms
                    // without blocking the rest of the effect.
                    launch { delay(250); burst(parts, w * 0.8f, h * 0.75f, 120, 15 * dp, K) }
                    launch { delay(500); burst(parts, w / 2, h * 0.35f, 140, 14 * dp, K) }
                }
            }
            // Frame loop: elapsed time normalized to 60fps steps, ≤4 steps/frame.
            launch {
                var last = 0L
                while (true) {
                    withFrameNanos { t ->
                        val dt = if (last == 0L) 1 else ((t - last) / 16_666_667L).toInt().coerceIn(1, 4)
                        last = t
                        repeat(dt) {
                            // Drops sprites that have run out of life or fallen 40dp below the
                            // bottom edge, so the list empties over time.
                            parts.removeAll { pt -> pt.life >= pt.max || pt.y > h + 40 * dp }
                            for (pt in parts) {
                                // Gravity of 0.28dp per step, then 1.5% drag on both velocity
                                // components.
                                pt.life++; pt.vy += 0.28f * dp; pt.vx *= 0.985f; pt.vy *= 0.985f
                                pt.x += pt.vx; pt.y += pt.vy; pt.r += pt.vr
                            }
                        }
                        // Writing the frame time invalidates the Canvas, which reads tick.
                        tick.longValue = t
                    }
                }
            }
            if (s.title != null) {
                // Resets the card to hidden before animating it in.
                inA.snapTo(0f)
                // The easing curve's 1.6 control point overshoots past 1, briefly scaling the card
                // above full size. With reduced motion the duration is 0, so the card appears at
                // once.
                inA.animateTo(1f, tween(if (reduce) 0 else 350, easing = CubicBezierEasing(0.2f, 1.6f, 0.4f, 1f)))  // squish-in overshoot
            }
            delay(s.ms)
            if (s.title != null) inA.animateTo(0f, tween(if (reduce) 0 else 250))
            // Lingers after the card closes so falling sprites can finish.
            delay(if (s.big.kind == "section") 600 else 1600)
            // Clears only if no newer show replaced this one while it was waiting.
            if (Cele.show.value?.seq == s.seq) Cele.show.value = null
        }

        // Particle layer
        Canvas(Modifier.fillMaxSize()) {
            // Reading tick here makes each frame redraw.
            tick.longValue  // subscribe to frame drive
            for (pt in parts) {
                val size = pt.s * dp
                // Fades over the last 30 steps: with max 150 and life 135, alpha is 15/30 = 0.5.
                val alpha = min(1f, (pt.max - pt.life) / 30f).coerceIn(0f, 1f)
                // Rotation is kept in radians and converted to degrees here.
                withTransform({ translate(pt.x, pt.y); rotate(pt.r * 57.2958f, Offset.Zero) }) {
                    when (pt.sh) {
                        TRI -> {
                            val tp = Path().apply { moveTo(0f, -size); lineTo(size * 0.9f, size * 0.7f); lineTo(-size * 0.9f, size * 0.7f); close() }
                            drawPath(tp, pt.c, alpha)
                        }
                        STAR -> {
                            val sp = Path()
                            // Ten vertices 36° apart alternate between outer radius 1.2·size and
                            // inner radius 0.54·size, starting at -90° so the first point faces
                            // straight up.
                            repeat(10) { i ->
                                val rr = if (i % 2 == 1) size * 0.54f else size * 1.2f
                                val ang = i * 3.14159f / 5 - 1.5708f
                                val a = Offset(cos(ang) * rr, sin(ang) * rr)
                                if (i == 0) sp.moveTo(a.x, a.y) else sp.lineTo(a.x, a.y)
                            }
                            sp.close(); drawPath(sp, pt.c, alpha)
                        }
                        else -> drawRect(pt.c, Offset(-0.35f * size, -size), Size(0.7f * size, 2 * size), alpha)
                    }
                }
            }
        }

        // Center card, shown only when the show has a title
        s.title?.let { bigTitle ->
            val a = inA.value
            // The card is placed at 38% of the height minus 60dp, and its width is limited to 32dp
            // less than the screen.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = maxHeight * 0.38f - 60.dp)
                    .graphicsLayer {
                        // Scale grows from 0.6 to 1 with the animation; at a = 0.5 it is 0.8.
                        // Alpha is clamped because the overshoot can push a past 1.
                        scaleX = 0.6f + 0.4f * a; scaleY = 0.6f + 0.4f * a; alpha = a.coerceIn(0f, 1f)
                    }
                    .widthIn(min = 250.dp, max = maxWidth - 32.dp)
                    .shadow(20.dp, Chamfer(10.dp))
                    .clip(Chamfer(10.dp))
                    .background(p.card)
                    .testTag("cele-card"),
            ) {
                Column(Modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Accent strip across the top of the card.
                    Box(Modifier.align(Alignment.CenterHorizontally).height(4.dp).widthIn(min = 250.dp).background(p.accent))
                    Column(Modifier.padding(horizontal = 26.dp, vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        if (s.stars > 0) { // gold stars above the title
                            Row(Modifier.padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                repeat(s.stars) { i ->
                                    val big = s.stars == 3 && i == 1
                                    Icon(Icons.Filled.Star, null, Modifier.size(if (big) 38.dp else 30.dp), tint = Color(0xFFFFC93C))
                                }
                            }
                        }
                        // Kid style uses the accent colour and larger type.
                        Text(bigTitle, color = if (kidFx) p.accent else p.text, fontWeight = FontWeight.ExtraBold, fontSize = if (kidFx) 28.sp else 24.sp, textAlign = TextAlign.Center, lineHeight = if (kidFx) 32.sp else 28.sp)
                        s.sub?.let { Text(it, color = p.muted, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 18.sp, modifier = Modifier.padding(top = 4.dp)) }
                    }
                }
            }
        }
    }
}
