package com.obbetro.app.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import kotlin.math.max
import kotlin.math.min

/** Scale and offset that fit [view] centred into [size]. */
internal fun fitView(view: Rect, size: Size): Fit {
    // Degenerate sizes return an identity fit instead of dividing by zero.
    if (size.width <= 0f || size.height <= 0f || view.width <= 0f || view.height <= 0f) return Fit(1f, 0f, 0f)
    // A uniform scale keeps the aspect ratio. E.g. view 100×50 into 400×400: s = 4, ox = 0, oy =
    // (400 − 200) / 2 = 100.
    val s = min(size.width / view.width, size.height / view.height)
    return Fit(s, (size.width - view.width * s) / 2f - view.left * s, (size.height - view.height * s) / 2f - view.top * s)
}

/** Run [block] with the canvas in view space, mapped via [f]. */
private inline fun DrawScope.inView(f: Fit, block: DrawScope.() -> Unit) {
    withTransform({
        // Translate, then scale about the origin, so that screen = view × s + offset, matching
        // fitView.
        translate(f.ox, f.oy)
        scale(f.s, f.s, Offset.Zero)
    }) {
        block()
    }
}

/** Whether the map outlines are loaded; starts loading them on first use. */
@Composable
private fun rememberMapsReady(): Boolean {
    val ctx = LocalContext.current
    // Starting from the current flag lets already loaded data skip the effect.
    var ok by remember { mutableStateOf(RoadMapData.ready) }
    LaunchedEffect(Unit) {
        if (ok) return@LaunchedEffect
        // Load failures are swallowed. ok then stays false and the maps draw without outlines.
        runCatching { RoadMapData.ensure(ctx) }
        ok = RoadMapData.ready
    }
    return ok
}

/** True when the system animator duration scale is off; false if it can't be read. */
private fun reducedMotion(ctx: Context): Boolean = runCatching {
    // Only an exact 0 counts as off. An unset value reads as 1f.
    Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
}.getOrDefault(false)

/**
 * Map framing: the focused region's bounds, else the union of the given
 * regions' bounds, grown to include [pins] and padded by a margin.
 * Falls back to the whole continental US.
 */
private fun routeView(regions: List<String>, pins: List<Offset>, focus: String?): Rect {
    // A known focus region wins over regions. An unknown focus code falls back to the union of the
    // regions.
    var box = focus?.let { RoadMapData.state(it)?.bounds }
        ?: regions.mapNotNull { RoadMapData.state(it)?.bounds }.reduceOrNull { a, b ->
            Rect(min(a.left, b.left), min(a.top, b.top), max(a.right, b.right), max(a.bottom, b.bottom))
        }
    // Pins widen the frame; pins alone give a zero-size box that the 24-unit floor below then
    // widens.
    pins.forEach { p ->
        box = box?.let { Rect(min(it.left, p.x), min(it.top, p.y), max(it.right, p.x), max(it.bottom, p.y)) }
            ?: Rect(p.x, p.y, p.x, p.y)
    }
    val fit = box ?: return Rect(0f, 0f, RoadMapData.usWidth, RoadMapData.usHeight)
    // A floor of 24 view units keeps a single pin or a tiny state from zooming without limit. E.g.
    // one pin: w = h = 24, pad = 24 × 0.08 + 10 = 11.92, giving a frame 47.84 units wide.
    val w = max(fit.width, 24f)
    val h = max(fit.height, 24f)
    /** Always-present margin so land never touches the canvas edge. */
    val padX = w * .08f + 10f
    val padY = h * .08f + 10f
    val c = fit.center
    return Rect(c.x - w / 2f - padX, c.y - h / 2f - padY, c.x + w / 2f + padX, c.y + h / 2f + padY)
}

/** Per-kind marker glyph, or null for kinds without one. */
private fun glyph(kind: String): String? = when (kind) {
    "sc" -> "⚡"
    "home", "start" -> "⚑" // Home / start
    "hotel" -> "⌂"
    else -> null
}

@Composable
fun RouteMap(
    regions: List<String>,
    pins: List<MapPin>,
    modifier: Modifier = Modifier,
    focus: String? = null,
    /** Draw the connecting route line. */
    showRoute: Boolean = true,
    /** Called with the tapped pin's id. Pass null for a view-only map. */
    onPin: ((Long) -> Unit)? = null,
) {
    val ready = rememberMapsReady()
    val palette = LocalPalette.current
    val dark = palette.dark
    val density = LocalDensity.current
    val text = rememberTextMeasurer(32)

    // Fixed 24 dp hit radius, independent of the drawn dot size.
    val pinHitPx = with(density) { 24.dp.toPx() }
    /** Drawn pin disc radius clamps; hit-testing uses pinHitPx. */
    val pinDrawMinPx = with(density) { 9.dp.toPx() }
    val pinDrawMaxPx = with(density) { 14.dp.toPx() }

    /** The map canvas's own pixel size, observed so taps hit-test in it. */
    val canvasSize = remember { mutableStateOf(Size.Zero) }

    // A focused map frames only its own region's pins.
    val vPins = remember(pins, focus) { if (focus == null) pins else pins.filter { it.region.equals(focus, ignoreCase = true) } }

    // Per-pin projection, recomputed when the pins change or the map data becomes ready.
    val projected = remember(pins, ready) { pins.map { RoadMapData.project(it.lat, it.lng) } }

    val v = remember(regions, vPins, focus, ready) {
        routeView(regions, vPins.map { RoadMapData.project(it.lat, it.lng) }, focus)
    }

    /** States to tint, upper-cased, from both regions and pins. */
    val tinted = remember(regions, pins) {
        (regions + pins.map { it.region }).map { it.uppercase() }.toSet()
    }

    val tapMod = if (onPin != null) {
        // Keyed on canvasSize so the handler restarts with the new size after a resize.
        Modifier.pointerInput(pins, v, canvasSize.value) {
            detectTapGestures { tap ->
                // Nearest pin on this map within the hit radius.
                val f = fitView(v, canvasSize.value)
                var best = Float.MAX_VALUE
                var arg = -1L
                pins.forEachIndexed { i, p ->
                    if (focus != null && !p.region.equals(focus, ignoreCase = true)) return@forEachIndexed
                    // projected is indexed by position in pins, so it must be rebuilt whenever
                    // pins changes, which its remember key ensures.
                    val d = (tap - f.toScreen(projected[i])).getDistance()
                    if (d < best) { best = d; arg = p.id }
                }
                // Pins with a negative id never fire, because −1 marks "no pin found".
                if (arg >= 0 && best <= pinHitPx) onPin(arg)
            }
        }
    } else Modifier

    Canvas(
        modifier
            .onSizeChanged { canvasSize.value = it.toSize() }
            .then(tapMod)
            .semantics { contentDescription = "Route map, ${pins.size} stops" },
    ) {
        // Sea first: a still-loading / failed asset leaves an ocean, not a void.
        drawRect(MapColours.sea(dark))
        if (!ready) return@Canvas
        val f = fitView(v, size)
        // Dividing by the scale keeps the coastline at 1 screen pixel after the view transform.
        val inv = 1f / f.s
        val land = MapColours.land(dark)
        val coast = MapColours.landLine(dark)
        inView(f) {
            for (state in RoadMapData.states) {
                drawPath(state.path, land)
                // Pin regions are tinted even when they are not listed in regions.
                if (state.code in tinted) {
                    drawPath(state.path, MapColours.route(regions, state.code, dark).copy(alpha = if (dark) .2f else .14f))
                }
                drawPath(state.path, coast, style = Stroke(inv, join = StrokeJoin.Round))
            }
        }

        // Pin disc: proportional to the canvas width, clamped at both ends.
        val pinR = (size.width * .031f).coerceIn(pinDrawMinPx, pinDrawMaxPx)
        val routeW = pinR / 3.1f

        // Route line, split at the last done stop: the remaining stretch is
        // dashed and muted, the stretch already driven is solid accent.
        if (showRoute && projected.size > 1) {
            fun line(pts: List<Offset>, from: Int, to: Int): Path {
                val path = Path()
                for (i in from..to) {
                    if (i == from) path.moveTo(pts[i].x, pts[i].y) else path.lineTo(pts[i].x, pts[i].y)
                }
                return path
            }

            val vertices = projected.map { f.toScreen(it) }
            // indexOfLast is −1 when nothing is done, and max(0, done) then starts the dashed line
            // at the first stop.
            val done = pins.indexOfLast { it.done }
            drawPath(
                line(vertices, max(0, done), vertices.lastIndex),
                palette.muted.copy(alpha = .8f),
                style = Stroke(
                    width = routeW * .9f, cap = StrokeCap.Round, join = StrokeJoin.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(routeW * 1.8f, routeW * 1.4f)),
                ),
            )
            // At least two points are needed for the solid stretch. It is drawn after the dashed
            // one so it lies on top.
            if (done > 0) {
                drawPath(
                    line(vertices, 0, done),
                    palette.accent,
                    style = Stroke(width = routeW * 1.2f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }

        val sea = MapColours.sea(dark)

        pins.forEachIndexed { i, pin ->
            // Not on this map → no dot, no ring, no label.
            if (focus != null && !pin.region.equals(focus, ignoreCase = true)) return@forEachIndexed
            val o = f.toScreen(projected[i])

            // Check-in stops get a halo ring around the dot.
            if (pin.checkIn) {
                val haloR = pinR * 2.2f
                drawCircle(palette.accent.copy(alpha = .22f), haloR, o)
                drawCircle(palette.accent.copy(alpha = .5f), haloR, o, style = Stroke(routeW * .5f))
            }

            val pc = MapColours.route(regions, pin.region.uppercase(), dark)

            drawCircle(pc, pinR, o)
            // A done stop gets an accent rim and a check mark.
            drawCircle(if (pin.done) palette.accent else sea, pinR, o, style = Stroke(pinR * .28f))
            val done = pin.done
            // The check mark overrides the kind glyph, and the label is used only when the kind
            // has no glyph.
            val glyph = if (done) "✓" else glyph(pin.kind) ?: pin.label
            if (glyph.isNotEmpty()) {
                // Glyphs of three or more characters shrink to 0.8 × the radius so they fit the
                // disc.
                val size = with(density) { ((if (glyph.length > 2) .8f else 1.1f) * pinR).toSp() }
                val r = text.measure(glyph, TextStyle(color = MapColours.pinText, fontSize = size, fontWeight = FontWeight.ExtraBold))
                drawText(r, topLeft = Offset(o.x - r.size.width / 2f, o.y - r.size.height / 2f))
            }
        }
    }
}

/**
 * Scratch map of US states: visited states are filled with [colourOf]'s
 * colour (accent when null). [fresh] states fill in one after another,
 * each revealed left to right.
 */
@Composable
fun ScratchStatesMap(visited: Set<String>, colourOf: (String) -> Color?, modifier: Modifier = Modifier, fresh: Set<String> = emptySet()) {
    val ready = rememberMapsReady()
    val palette = LocalPalette.current
    val dark = palette.dark
    val context = LocalContext.current
    val up = remember(visited) { visited.map { it.uppercase() }.toSet() }

    // Order in which fresh states are revealed.
    val freshOrdered = remember(fresh) { fresh.map { it.uppercase() } }

    // One reveal clock: state i starts after 250 ms plus a 220 ms stagger per
    // state and fills over one second.
    val clock = remember(fresh) { Animatable(if (fresh.isEmpty()) Float.MAX_VALUE else 0f) }
    // Keyed on ready so the reveal waits for the outlines to load.
    LaunchedEffect(fresh, ready) {
        if (!ready || fresh.isEmpty()) return@LaunchedEffect
        // With animations off, states jump straight to filled.
        if (reducedMotion(context)) { clock.snapTo(Float.MAX_VALUE); return@LaunchedEffect }
        // Reveal duration runs until the last state's 1 s window ends, plus one spare stagger.
        // E.g. 3 fresh states: 3 × 220 + 250 + 1000 = 1910 ms, and the last window ends at 1690.
        val dur = freshOrdered.size * 220f + 250f + 1_000f
        clock.snapTo(0f)
        // Linear easing with duration equal to the target keeps the clock value in milliseconds,
        // which the reveal maths in the Canvas relies on.
        clock.animateTo(dur, tween(dur.toInt(), easing = LinearEasing))
        // Parking the clock past every window keeps all states settled once the reveal ends.
        clock.snapTo(Float.MAX_VALUE)
    }

    Canvas(
        modifier.semantics { contentDescription = "Scratch map, ${up.size} US states visited" },
    ) {
        // No sea: the scratch map draws land only.
        if (!ready) return@Canvas
        val f = fitView(Rect(0f, 0f, RoadMapData.usWidth, RoadMapData.usHeight), size)
        val land = MapColours.scratchLand(dark)
        val coast = MapColours.scratchLine(dark)
        // Stroke width is in view units. It is never under 1.2 units, nor under 0.6 screen pixels.
        val strokeW = max(1.2f, .6f / f.s)
        val t = clock.value
        inView(f) {
            for (state in RoadMapData.states) {
                if (state.code !in up) {
                    drawPath(state.path, land)
                    drawPath(state.path, coast, style = Stroke(strokeW))
                    continue
                }
                val tint = colourOf(state.code) ?: palette.accent
                // Ease-out cubic reveal progress; 1 = fully filled.
                val k = freshOrdered.indexOf(state.code).let { i ->
                    if (i < 0) 1f else (1f - ((t - 250f - i * 220f) / 1_000f).coerceIn(0f, 1f)).let { x -> 1f - x * x * x }
                }
                if (k < 1f) {
                    // Unsettled: plain land underneath, the fill revealed
                    // over it left to right, clipped to the state's bounds.
                    drawPath(state.path, land)
                    drawPath(state.path, coast, style = Stroke(strokeW))
                    // At k = 0 the clip would be empty, so the fill is skipped.
                    if (k > 0f) {
                        val b = state.bounds
                        // The fill starts whitened and reaches its tint as it settles.
                        clipRect(b.left, b.top - 1f, b.left + b.width * k, b.bottom + 1f, ClipOp.Intersect) {
                            // E.g. k = 0.5 mixes the tint 25% toward white.
                            drawPath(state.path, lerp(tint, Color.White, (1f - k) * .5f))
                        }
                    }
                } else {
                    // Settled: tint fill, bg-coloured outline separates lit neighbours.
                    drawPath(state.path, tint)
                    drawPath(state.path, palette.bg, style = Stroke(strokeW))
                }
            }
        }
    }
}

/** Scratch map of the world: visited countries (ISO alpha-2 codes) are filled. */
@Composable
fun ScratchWorldMap(visitedAlpha2: Set<String>, modifier: Modifier = Modifier) {
    val ready = rememberMapsReady()
    val palette = LocalPalette.current
    val dark = palette.dark
    val up = remember(visitedAlpha2) { visitedAlpha2.map { it.uppercase() }.toSet() }

    Canvas(
        modifier.semantics { contentDescription = "Scratch map, ${up.size} countries visited" },
    ) {
        if (!ready) return@Canvas
        // World outlines live in a fixed 1000×500 view space.
        val f = fitView(Rect(0f, 0f, 1000f, 500f), size)
        val land = MapColours.scratchLand(dark)
        val coast = MapColours.scratchLine(dark)
        val tone = if (dark) MapColours.tonesNight else MapColours.tonesDay
        val strokeW = max(.5f, .5f / f.s)
        inView(f) {
            for ((i, country) in RoadMapData.countries.withIndex()) {
                // Countries with no code always draw as plain land.
                if (country.alpha2.isEmpty() || country.alpha2 !in up) {
                    drawPath(country.path, land)
                    drawPath(country.path, coast, style = Stroke(strokeW))
                } else {
                    // Fill tones cycle by list position, so tone must hold at least five colours.
                    val fillColor = tone[i % 5]
                    drawPath(country.path, fillColor)
                    drawPath(country.path, palette.bg, style = Stroke(strokeW))
                }
            }
        }
    }
}
