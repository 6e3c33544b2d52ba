/*
 * Supplies a wrapping button row, an equal-column grid and a pill button for Compose. Both layouts
 * first read every child's max intrinsic width. They pass those widths to BtnRowRules, which
 * decides either the line breaks or the column count. Each child is then measured at a fixed size
 * and placed. Every line or row in a layout shares one height: the tallest child's min intrinsic
 * height at the width it was given.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Button row: buttons render side by side and only wrap onto an extra
 * line, the way CSS flex-wrap does, when they can't all fit. Items are
 * measured at their natural width and never stretched (like CSS flex items).
 */
@Composable
fun BtnRow(
    modifier: Modifier = Modifier,
    gap: Dp = 8.dp,
    content: @Composable () -> Unit,
) {
    // The policy survives recomposition and is rebuilt only when gap changes, since gapPx is
    // derived from gap inside it.
    val measure = remember(gap) {
        MeasurePolicy { measurables, constraints ->
            // Natural (unbounded) width for every child, CSS `flex: 0 0 auto`.
            val naturals = measurables.map { it.maxIntrinsicWidth(Int.MAX_VALUE) }
            val gapPx = gap.roundToPx()
            // With unbounded width the row takes the natural widths plus gaps, so everything fits
            // on one line. For example, 40 and 60 with an 8 px gap give 108. With no children the
            // coerceAtLeast keeps the gap term at 0.
            val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else naturals.sum() + gapPx * (measurables.size - 1).coerceAtLeast(0)
            // lines holds each line as ordered (child index, width) pairs, and every child index
            // is expected to appear in one of them.
            val lines = BtnRowRules.lines(naturals, maxWidth, gapPx)
            // This height is shared by all lines. Each child contributes its min intrinsic height
            // at its assigned width, and the result is 0 with no children.
            val lineH = measurables.indices.maxOfOrNull { i ->
                val (_, w) = lines.flatten().first { it.first == i }
                measurables[i].minIntrinsicHeight(w)
            } ?: 0
            val placeables = arrayOfNulls<Placeable>(measurables.size)
            // Each child is measured at exactly its assigned width, clamped to 0, and at the
            // shared line height.
            lines.flatten().forEach { (i, w) ->
                placeables[i] = measurables[i].measure(Constraints.fixed(w.coerceAtLeast(0), lineH))
            }
            // Gaps go only between lines, so 2 lines of 44 px with an 8 px gap give 96.
            val totalH = if (lines.isEmpty()) 0 else lines.size * lineH + (lines.size - 1) * gapPx
            // The reported width is maxWidth, not the widest line.
            layout(maxWidth, totalH) {
                var y = 0
                lines.forEach { line ->
                    var x = 0
                    line.forEach { (i, w) ->
                        placeables[i]!!.place(x, y)
                        // x advances by the assigned width plus the gap, and each line restarts at
                        // 0.
                        x += w + gapPx
                    }
                    y += lineH + gapPx
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = measure)
}

/**
 * Grid of equal-width columns. Items fill the width as equal columns and
 * wrap onto extra rows like CSS grid; the column count follows from the
 * items' intrinsic widths.
 */
@Composable
fun PickGrid(
    modifier: Modifier = Modifier,
    gap: Dp = 8.dp,
    content: @Composable () -> Unit,
) {
    val measure = remember(gap) {
        MeasurePolicy { measurables, constraints ->
            val gapPx = gap.roundToPx()
            val naturals = measurables.map { it.maxIntrinsicWidth(Int.MAX_VALUE) }
            val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else naturals.sum() + gapPx * (measurables.size - 1).coerceAtLeast(0)
            val cols = BtnRowRules.cols(naturals, maxWidth, gapPx)
            // Columns split the width left after cols-1 gaps. For example, 300 px, 3 columns and
            // an 8 px gap give (300-16)/3 = 94, and integer division leaves the remainder unused
            // at the right edge.
            val colW = ((maxWidth - (cols - 1) * gapPx) / cols).coerceAtLeast(0)
            val rowH = measurables.maxOfOrNull { it.minIntrinsicHeight(colW) } ?: 0
            val placeables = measurables.map { it.measure(Constraints.fixed(colW, rowH)) }
            // This is ceiling division: 7 items in 3 columns give 3 rows.
            val rows = (placeables.size + cols - 1) / cols
            val totalH = if (rows == 0) 0 else rows * rowH + (rows - 1) * gapPx
            layout(maxWidth, totalH) {
                // Items fill row by row, so index 4 with 3 columns goes to column 1 of row 1.
                placeables.forEachIndexed { i, p ->
                    p.place((i % cols) * (colW + gapPx), (i / cols) * (rowH + gapPx))
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = measure)
}

/**
 * A pill-shaped button whose label stays on one line and is ellipsized
 * when it doesn't fit. Disabled buttons are drawn at half opacity.
 */
@Composable
fun RowBtn(
    label: String,
    kind: BtnKind = BtnKind.Plain,
    tag: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // Design.loop chooses between the solid accentFill and the gradient for Primary, with the
    // matching foreground colour below.
    val loop = Design.loop.value
    val shape = Design.pill(Chamfer6)
    // Plain and Danger also draw a 1 dp border in the same shape.
    val bg: Modifier = when (kind) {
        BtnKind.Primary -> Modifier.background(if (loop) SolidColor(p.accentFill) else p.grad)
        BtnKind.Plain -> Modifier.background(p.card).border(1.dp, p.line, shape)
        BtnKind.Danger -> Modifier.background(p.card).border(1.dp, p.danger, shape)
        else -> Modifier // text-style kinds carry no fill
    }
    // This when has no else branch, so each BtnKind must be listed here.
    val fg = when (kind) {
        BtnKind.Primary -> if (loop) p.onAccentFill else p.onAccent
        BtnKind.Plain -> p.text
        BtnKind.Danger -> p.danger
        BtnKind.Text -> p.accent
        BtnKind.TextMuted -> p.muted
        BtnKind.TextDanger -> p.danger
    }
    // Clipping before the background makes the fill and the click feedback follow the pill shape.
    // The alpha dims label and fill together.
    var m = modifier.heightIn(min = 44.dp).clip(shape).then(bg).alpha(if (enabled) 1f else 0.5f)
        .clickable(enabled = enabled, onClick = onClick)
    tag?.let { m = m.testTag(it) }
    // The padding sits inside the clickable area, so taps on it also count.
    Row(modifier = m.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }
}
