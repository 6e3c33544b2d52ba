package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Renders one row of grid cells with equal weight + uniform spacing, padding any trailing
 * empty columns with [Spacer]s so a partial last row keeps the same column geometry. Each
 * item of [row] is handed to [cell], which receives a weighted [Modifier].
 */
@Composable
fun GridRow(
    row: List<Map<String, Any?>>,
    cols: Int,
    modifier: Modifier = Modifier,
    cell: @Composable (Map<String, Any?>, Modifier) -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        row.forEach { item -> cell(item, Modifier.weight(1f)) }
        // A negative count (a row longer than cols) adds no spacers.
        repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

/**
 * Shape whose top-right corner is cut by a 6.dp chamfer (capped at half the shorter side);
 * the other corners stay square. Drawn via a [Path].
 */
val CutTopRight6: Shape = object : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // The cap keeps the cut inside very small shapes. At density 2, a 36x4.dp grabber is
        // 72x8px, so the 12px chamfer shrinks to 4px.
        val c = with(density) { 6.dp.toPx().coerceAtMost(minOf(size.width, size.height) / 2f) }
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width - c, 0f)
            lineTo(size.width, c)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        return Outline.Generic(path)
    }
}

/**
 * Notes text field whose height is capped at 60% of the screen height (or at a height set by
 * dragging the grip). An Expand/Collapse toggle appears when the estimated content height exceeds
 * that cap, and the grip drags the height between 130.dp and the 60% cap.
 */
@Composable
fun GrowField(
    v: String,
    on: (String) -> Unit,
    label: String,
    tag: String,
    gripTag: String,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    // For example, an 800.dp screen gives a 480.dp cap.
    val chatMaxH = screenH * 0.6f
    var userH by remember { mutableStateOf<Dp?>(null) }
    var expanded by remember { mutableStateOf(false) }

    // Rough content height: one line per 40 chars of each text line.
    val lines = v.split("\n").fold(0) { a, s -> a + (s.length / 40 + 1) }
    // For example, one 90-char line gives 90/40+1 = 3 lines, which is 98.dp. An empty value still
    // counts as one line, giving 54.dp.
    val natural = (lines * 22 + 32).dp

    // expanded → content drives height; else explicit saved height (or 60% cap when untouched).
    val heightDp = when {
        // An unspecified max removes the upper bound, letting the field grow with its content.
        expanded -> Dp.Unspecified
        userH != null -> userH!!
        else -> chatMaxH
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val fieldMod = Modifier.fillMaxWidth().tagged(tag)
            .heightIn(min = 130.dp, max = heightDp)
            .then(if (userH != null && !expanded) Modifier.height(userH!!) else Modifier)
        OutlinedTextField(
            value = v,
            onValueChange = on,
            modifier = fieldMod,
            label = { Text(label) },
            singleLine = false,
            minLines = 4,
            shape = chamfer6,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = palette.text, unfocusedTextColor = palette.text,
                cursorColor = palette.accent, focusedBorderColor = palette.accent,
                unfocusedBorderColor = palette.line,
                focusedLabelColor = palette.accent, unfocusedLabelColor = palette.muted,
            ),
        )

        // Grip row: left Expand/Collapse toggle, center grabber (weight-filled so it stays pixel-center).
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The toggle stays visible while expanded so the user can collapse again, even if the
            // content has since shrunk.
            if (expanded || natural > (userH ?: chatMaxH)) {
                // Expanding clears userH, so collapsing returns to the 60% cap rather than to the
                // last dragged height.
                Text(
                    if (expanded) "Collapse" else "Expand",
                    modifier = Modifier
                        .tappable { expanded = !expanded; if (expanded) userH = null }
                        .padding(vertical = 8.dp),
                    color = palette.accent, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            val gripMod = Modifier
                .size(64.dp, 44.dp)
                .semanticsDesc("Resize Notes")
                .tagged(gripTag)
                .pointerInput(natural, chatMaxH) {
                    detectVerticalDragGestures { _, dy ->
                        expanded = false
                        // The first drag starts from the estimated content height, clamped to
                        // 130.dp..cap. That approximates the height the field is showing, so the
                        // field does not jump to the cap when the drag begins.
                        val cur = userH ?: natural.coerceIn(130.dp, chatMaxH)
                        // Downward drags (positive dy) grow the field. For example, 200.dp plus a
                        // 40px drag at density 2 gives 220.dp. The clamp keeps userH within
                        // 130.dp..cap, so the fixed height never conflicts with heightIn.
                        userH = (cur + with(density) { dy.toDp() }).coerceIn(130.dp, chatMaxH)
                    }
                }
            Box(gripMod, contentAlignment = Alignment.Center) {
                Box(
                    Modifier.size(36.dp, 4.dp).clip(chamfer6)
                        .background(palette.muted.copy(alpha = 0.6f)),
                )
            }
            Spacer(Modifier.weight(1f))
        }
    }
}

private fun Modifier.tagged(t: String): Modifier = this.then(Modifier.testTag(t))

private fun Modifier.tappable(f: () -> Unit): Modifier = this.then(Modifier.clickable(onClick = f))

private fun Modifier.semanticsDesc(d: String): Modifier =
    this.then(Modifier.semantics { contentDescription = d })
