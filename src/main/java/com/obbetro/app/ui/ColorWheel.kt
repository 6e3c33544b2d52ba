/*
 * Lets the user pick a colour outside a preset palette. CustomSwatch draws a rainbow-swept square
 * and shows it as selected when the current colour matches none of the presets, compared without
 * regard to case. Tapping the swatch opens ColorDialog. The dialog keeps hue, saturation and
 * brightness as separate float state seeded from the start colour, plus a hex string kept in step
 * with them. Wheel touches and the brightness slider rewrite the floats and then rebuild the hex
 * through sync, while typing in the hex field writes back into the floats only when the text
 * parses. OK passes the hex field, normalised through HsvColor, to onPick, and only when it
 * parses.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.Canvas
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Any throw from Android's colour parser, such as a malformed or half-typed string, falls back to
 * fb, so a preview fill is always some colour.
 */
private fun hexColor(s: String, fb: Color): Color =
    try { Color(android.graphics.Color.parseColor(s)) } catch (_: Throwable) { fb }

@Composable
fun CustomSwatch(color: String, palette: List<String>, tag: String, onPick: (String) -> Unit) {
    val p = LocalPalette.current
    // Dismissing and picking both reset this flag, which removes the dialog on the next
    // composition.
    var open by remember { mutableStateOf(false) }
    // Selected when the current colour is not one of the palette's presets
    val custom = palette.none { it.equals(color, true) }
    // Clipping comes before the background so the sweep fills only the chamfered shape; when
    // custom is true the border is 3dp in the text colour, otherwise 1dp in the line colour.
    val mod = Modifier.size(34.dp).clip(Chamfer6)
        .background(Brush.sweepGradient(listOf(Color.Red, Color.Yellow, Color.Green,
            Color.Cyan, Color.Blue, Color.Magenta, Color.Red)))
        .border(if (custom) 3.dp else 1.dp, if (custom) p.text else p.line, Chamfer6)
        .clickable { open = true }
        .semantics { contentDescription = "Custom colour"; selected = custom }
        .testTag(tag)
    Box(mod, contentAlignment = Alignment.Center) {
        // The inner chip previews the current custom colour and falls back to the card colour if
        // the string does not parse.
        if (custom) Box(Modifier.size(16.dp).clip(Chamfer6)
            .background(hexColor(color, p.card)).border(1.dp, Color.White, Chamfer6))
    }
    // On a pick the dialog is closed first, and only then is the chosen string handed to onPick.
    if (open) ColorDialog(color, { open = false }) { open = false; onPick(it) }
}

@Composable
fun ColorDialog(start: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val p = LocalPalette.current
    // This is remembered without a key, so it is computed once per dialog and later changes to
    // start are ignored while the dialog is open; the fallback (0, 1, 1) is pure red at full
    // saturation and brightness.
    val seed = remember { HsvColor.toHsv(start) ?: floatArrayOf(0f, 1f, 1f) }
    var h by remember { mutableFloatStateOf(seed[0]) }
    var s by remember { mutableFloatStateOf(seed[1]) }
    // Brightness is floored at 0.15, so a black start (v = 0) opens at 0.15 and the wheel is not
    // fully blacked out.
    var v by remember { mutableFloatStateOf(seed[2].coerceAtLeast(0.15f)) }
    // The initial hex is built from the floored values, so it can differ from the start text.
    var hex by remember { mutableStateOf(HsvColor.toHex(h, s, v)) }
    // Every wheel or slider change must call this afterwards, or the hex field and the value OK
    // sends would lag behind the wheel.
    fun sync() { hex = HsvColor.toHex(h, s, v) }
    // Maps a touch point on the wheel to hue (angle) and saturation (distance from the centre)
    fun pickFrom(o: Offset, size: Float) {
        // The touch area is treated as a square of side size, with its centre at size/2 and a
        // radius of size/2.
        val cx = size / 2; val cy = size / 2
        val dx = o.x - cx; val dy = o.y - cy
        // atan2 gives −180..180 degrees; adding 360 and taking the remainder maps this into
        // 0..360. Screen y points down, so a touch straight above the centre (dx 0, dy < 0) gives
        // −90, which becomes 270.
        h = ((Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()) + 360f) % 360f
        // Saturation is the distance from the centre divided by the radius. A touch in a corner of
        // the 220dp box lies beyond the radius and is clamped to 1.
        s = (hypot(dx, dy) / (size / 2)).coerceIn(0f, 1f)
        sync()
    }
    AlertDialog(onDismissRequest = onDismiss, modifier = Modifier.testTag("cw-dlg"),
        title = { Text("Custom Colour", color = p.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // The 220dp box fixes the canvas size, and pickFrom receives the canvas width in
                // pixels.
                Box(Modifier.size(220.dp).testTag("cw-wheel"), contentAlignment = Alignment.TopStart) {
                    // Both detectors are keyed on Unit, so they are never restarted; tap and drag
                    // both route through pickFrom.
                    Canvas(
                        Modifier.fillMaxSize()
                            .pointerInput(Unit) { detectTapGestures { o -> pickFrom(o, size.width.toFloat()) } }
                            .pointerInput(Unit) { detectDragGestures { change, _ -> pickFrom(change.position, size.width.toFloat()) } },
                    ) {
                        val c = Offset(size.width / 2, size.height / 2)
                        val r = min(size.width, size.height) / 2
                        // Three layers form the wheel: a hue sweep, then a white radial fade that
                        // whitens toward the centre (low saturation), then a black veil with alpha
                        // 1 − v for brightness.
                        drawCircle(Brush.sweepGradient(listOf(Color.Red, Color.Yellow, Color.Green,
                            Color.Cyan, Color.Blue, Color.Magenta, Color.Red)), r)
                        drawCircle(Brush.radialGradient(listOf(Color.White, Color.White.copy(0f)),
                            radius = r), r)
                        drawCircle(Color.Black.copy(alpha = 1f - v), r)
                        // This converts back from polar to screen coordinates, the inverse of
                        // pickFrom. For example, h = 90 and s = 0.5 place the marker straight
                        // below the centre, half a radius out.
                        val ang = Math.toRadians(h.toDouble())
                        val pos = Offset(c.x + (cos(ang) * s * r).toFloat(),
                            c.y + (sin(ang) * s * r).toFloat())
                        // A white ring inside a slightly larger black ring keeps the marker
                        // visible on both light and dark hues.
                        drawCircle(Color.White, 11.dp.toPx(), pos, style = Stroke(3.dp.toPx()))
                        drawCircle(Color.Black, 13.dp.toPx(), pos, style = Stroke(1.dp.toPx()))
                    }
                }
                // The slider floor of 0.05 sits below the 0.15 seed floor, so the user can go
                // darker than the dialog's opening value.
                Slider(value = v, onValueChange = { v = it.coerceAtLeast(0.05f); sync() },
                    valueRange = 0.05f..1f,
                    modifier = Modifier.fillMaxWidth().testTag("cw-bright")
                        .semantics { contentDescription = "Brightness" },
                    colors = SliderDefaults.colors(thumbColor = p.accent, activeTrackColor = p.accent))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The preview parses hex and repaints its normalised form. If parsing fails,
                    // it tries hexColor on the raw text, which falls back to the card colour.
                    Box(Modifier.size(44.dp).clip(Chamfer6)
                        .background(HsvColor.toHsv(hex)?.let { a -> hexColor(HsvColor.toHex(a[0], a[1], a[2]), p.card) }
                            ?: hexColor(hex, p.card)).border(1.dp, p.line, Chamfer6))
                    // take(7) caps the text at a hash plus six digits. Text that does not parse
                    // leaves h, s and v untouched, so the wheel keeps the last valid colour, and
                    // sync is not called, so the typed text is kept as typed.
                    OutlinedTextField(value = hex,
                        onValueChange = { hex = it.take(7); HsvColor.toHsv(hex)?.let { a -> h = a[0]; s = a[1]; v = a[2] } },
                        label = { Text("#RRGGBB") }, singleLine = true, shape = Chamfer6,
                        modifier = Modifier.weight(1f).testTag("cw-hex"))
                }
            }
        },
        confirmButton = { DlgBtn({ HsvColor.toHsv(hex)?.let { a -> onPick(HsvColor.toHex(a[0], a[1], a[2])) } },
            Modifier.testTag("cw-ok"), primary = true) { Text("OK") } },
        dismissButton = { DlgBtn(onDismiss, primary = false) { Text("Cancel") } },
    )
}
