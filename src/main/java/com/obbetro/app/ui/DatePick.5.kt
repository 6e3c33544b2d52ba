package com.obbetro.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.app.Sfx
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** One row of the week grid, filling its slot; [cell] is called with [index]. */
@Composable private fun weekGridCells(cell: @Composable RowScope.(Int) -> Unit, index: Int) {
  Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    cell(index)
  }
}

/**
 * The "today" marker. It paints an even-odd ring around the cell's rounded
 * rectangle and a bright arc that sweeps around it, rotated by the turn
 * angle (degrees), plus a glowing head where the arc meets the cell edge.
 * With reduced motion the turn stays fixed at 300°.
 */
@Composable
private fun TodayOrbit(modifier: Modifier, content: @Composable () -> Unit) { val p = LocalPalette.current
  val context = LocalContext.current
  // Read once per composition, so a changed setting applies only after this leaves and re-enters
  // composition.
  val reduce = remember { Sfx.reduceMotion(context) }
  // A flat, linear 3.2 s cycle. One shared turn carries the arc and its bright
  // head so the two cannot drift apart.
  val t = rememberInfiniteTransition("today-orbit")
  val angle by t.animateFloat(0f, 360f, infiniteRepeatable(tween(3200, 0, LinearEasing)), "turn")
  // The transition keeps running under reduced motion; only its value is ignored.
  val turn = if (reduce) 300f else angle
  val glow = p.accent2
  val fill = p.accentFill
  Box(modifier.testTag("dp-today-mark").drawWithContent {
    // Content is drawn first so the marker paints over it.
    drawContent()
    val edge = 2.5.dp.toPx()
    val cellRound = 12.dp.toPx()
    val border = Path().apply { fillType = PathFillType.EvenOdd // ring: the outer rect minus the rect inset by edge
      addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(cellRound)))
      // The inner radius is cellRound minus edge (9.5 dp), which keeps the ring the same width
      // around the corners.
      addRoundRect(RoundRect(edge, edge, size.width - edge, size.height - edge, CornerRadius(cellRound - edge))) }
    drawPath(border, fill.copy(alpha = .35f))
    clipPath(border) {
      // Arc on the ring: transparent for the non-drawing slice, then the
      // accent fill into its accent head. The wrap (1 → 0) stays transparent.
      rotate(turn, center) {
        // A radius of maxDimension from the center covers the whole cell, so the clip leaves
        // exactly the ring painted. The .97 glow stop sits about 11° behind the turn, near the
        // head's 8°.
        drawCircle(Brush.sweepGradient(.00f to Color.Transparent, .55f to Color.Transparent, .80f to fill, .97f to glow, 1.00f to Color.Transparent), size.maxDimension, center) }
    }
    // The head sits where its ray (8° behind the turn) leaves the cell's outer
    // rectangle, pulled in a little from the rounded corners.
    val rad = Math.toRadians((turn - 8f).toDouble())
    val hx = size.width / 2f; val hy = size.height / 2f
    // Scales the unit ray to where it first meets the outer rectangle. The larger axis ratio wins,
    // and cos and sin are never both zero. For a 48×48 cell at 45°, f ≈ 24/0.707 ≈ 33.9, which
    // lands on the corner (24, 24).
    val f = 1f / max(abs(cos(rad).toFloat()) / hx, abs(sin(rad).toFloat()) / hy)
    // A pull-in of 3.6 dp keeps the head from sitting outside the rounded corner, where the ring
    // isn't drawn.
    val corner = cellRound * .3f
    val head = Offset(center.x + (cos(rad) * f).toFloat().coerceIn(-hx + corner, hx - corner),
      center.y + (sin(rad) * f).toFloat().coerceIn(-hy + corner, hy - corner))
    // A soft glow and a small bright dot at the head.
    drawCircle(Brush.radialGradient(listOf(glow.copy(alpha = .55f), Color.Transparent), head, 7.dp.toPx()), 7.dp.toPx(), head)
    drawCircle(glow, 2.2.dp.toPx(), head)
  }, Alignment.TopStart) { content() }
}
