/*
 * Small Compose building blocks for the road-plan screens: text styles, a length-capped field, a
 * card, a chip, a pill, a dropdown picker, a progress ring and a two-track bar. Every piece reads
 * its colours from LocalPalette, so the same calls follow the light or dark palette. Most take a
 * tag that becomes a testTag for UI tests, and the picker also tags each menu item. Only the
 * picker (open flag) and the ring (animation value) keep remembered state; the rest draw straight
 * from their arguments.
 */
package com.obbetro.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Region colour from RoadCore.colour for the current light/dark palette; muted when the code is empty. */
@Composable
fun rpRegionColour(regions: List<String>, code: String): Color {
    val p = LocalPalette.current
    if (code.isEmpty()) return p.muted
    val c = RoadCore.colour(regions, code)
    // RoadCore.colour gives a pair per code: the first value is used on the dark palette, the
    // second on the light one.
    return Color(if (p.dark) c.first else c.second)
}

/**
 * Bold muted 13sp caption; RpPick places one above its field.
 */
@Composable internal fun RpLbl(t: String, modifier: Modifier = Modifier) { val p = LocalPalette.current
    Text(t, modifier = modifier, color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold) }

/**
 * Muted text whose size is given in sp as a plain Int, 13 unless set.
 */
@Composable internal fun RpMut(t: String, modifier: Modifier = Modifier, size: Int = 13) {
    val p = LocalPalette.current
    Text(t, modifier = modifier, color = p.muted, fontSize = size.sp) }

/**
 * Smaller muted text with a fixed 16sp line height, so wrapped hints keep even spacing.
 */
@Composable internal fun RpHint(t: String) { val p = LocalPalette.current
    Text(t, color = p.muted, fontSize = 12.sp, lineHeight = 16.sp) }

/** One-line outlined field; input longer than [maxLength] is cut, not rejected. */
@Composable
internal fun RpField(value: String, onValueChange: (String) -> Unit, tag: String, modifier: Modifier = Modifier,
                     label: String? = null, placeholder: String? = null, maxLength: Int = 200,
                     keyboardType: KeyboardType = KeyboardType.Text, icon: ImageVector? = null) {
    // The callback only ever receives the cut text: pasting 250 characters with the default limit
    // of 200 passes on the first 200. Label, placeholder and icon slots are left null when their
    // argument is null, so no empty slot is laid out.
    OutlinedTextField(value, { onValueChange(it.take(maxLength)) }, modifier.fillMaxWidth().testTag(tag),
        label = label?.let { { Text(it) } }, placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = icon?.let { { Icon(it, null) } }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType), shape = Chamfer6, colors = tfColors())
}

/**
 * Full-width bordered card that lays out its content as a column with 8dp gaps. The clickable
 * modifier is added only when onClick is given, so plain cards get no ripple or click semantics.
 * Because clip, background and border come before clickable, the ripple stays inside the card
 * shape, and the padding added last sits inside the touch area.
 */
@Composable
internal fun RpCard(modifier: Modifier = Modifier, tag: String? = null, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalPalette.current
    val shape = Design.shape(Chamfer12, 16.dp)
    var m = modifier.fillMaxWidth().clip(shape).background(p.card).border(1.dp, p.line, shape)
    if (onClick != null) m = m.clickable(onClick = onClick)
    if (tag != null) m = m.testTag(tag)
    Column(modifier = m.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** Selectable chip with an optional leading icon and outline colour. */
@Composable
internal fun RpChip(label: String, on: Boolean, tag: String? = null,
                    icon: ImageVector? = null, colour: Color? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    val shape = Design.pill(Chamfer6)
    var m = Modifier.heightIn(min = 36.dp).clip(shape)
        .background(if (on) p.accentFill else p.card)
        .border(1.dp, colour ?: if (on) p.accentFill else p.line, shape)
        .clickable(onClick = onClick)
        .semantics { selected = on }
    if (tag != null) m = m.testTag(tag)
    Row(m.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            // Icon tint: onAccentFill when on; otherwise the given colour, or the text colour if
            // none.
            Icon(icon, null, Modifier.size(16.dp), if (on) p.onAccentFill else colour ?: p.text)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = if (on) p.onAccentFill else p.text, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** A small tinted pill with an optional leading icon. */
@Composable
internal fun RpPill(text: String, colour: Color, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    // Background and border both come from the one colour, at 16% and 50% alpha, with the text at
    // full strength.
    Row(modifier.clip(CircleShape).background(colour.copy(alpha = 0.16f))
        .border(1.dp, colour.copy(alpha = 0.5f), CircleShape)
        .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) { Icon(icon, null, Modifier.size(14.dp), colour); Spacer(Modifier.width(4.dp)) }
        Text(text, color = colour, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            maxLines = 1)
    }
}

/**
 * Dropdown picker over (value, display text) pairs; onPick receives the value, not the text.
 */
@Composable
internal fun RpPick(label: String, value: String, options: List<Pair<String, String>>, tag: String, modifier: Modifier = Modifier, onPick: (String) -> Unit) {
    val p = LocalPalette.current
    // Open state is remembered per call site and starts closed.
    var open by remember { mutableStateOf(false) }
    Column(modifier = modifier) {
        RpLbl(label)
        Box {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(Chamfer6).background(p.card).border(1.dp, p.line, Chamfer6)
                .clickable { open = true }.testTag(tag).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Shows the display text whose value matches; if none matches, the raw value
                // itself is shown, e.g. value "x" with no "x" option shows "x".
                Text(options.firstOrNull { it.first == value }?.second ?: value,
                    modifier = Modifier.weight(1f), color = p.text, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Icon(Icons.Outlined.ExpandMore, null, tint = p.muted)
            }
            // Placed in the same Box as the row so the menu opens anchored to it.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { (v, t) ->
                    DropdownMenuItem(text = { Text(t) }, onClick = { open = false; onPick(v) }, modifier = Modifier.testTag("$tag-$v"))
                }
            }
        }
    }
}

/** RpRing — animated progress ring: danger when over, ok when full, accent otherwise. */
@Composable
internal fun RpRing(pct: Double, value: String, label: String, sub: String, over: Boolean = false,
          tag: String? = null, size: Dp = 76.dp, animate: Boolean = true) {
    val p = LocalPalette.current
    // pct is clamped first, so 1.3 draws a full ring and -0.2 an empty one.
    val target = pct.coerceIn(0.0, 1.0).toFloat()
    // Created once per call site; with animate on it starts at 0, so the first showing sweeps up
    // from empty.
    val anim = remember { Animatable(if (animate) 0f else target) }
    // Keyed on target: each new clamped value restarts a 1100 ms animation from wherever the arc
    // is now, or jumps there when animate is off.
    LaunchedEffect(target) {
        if (animate) anim.animateTo(target, tween(1100)) else anim.snapTo(target)
    }
    // over takes priority; pct 1.2 with over false clamps to 1 and shows ok colour, not danger.
    val progressColour = if (over) p.danger else if (target >= 1f) p.ok else p.accent
    // The column is 8dp wider than the ring so the captions below have a little more room.
    var m = Modifier.width(size + 8.dp)
    if (tag != null) m = m.testTag(tag)
    Column(modifier = m, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize().padding(4.dp)) {
                val stroke = 7.dp.toPx()
                // The arc is inset by half the 7dp stroke on each side so the stroke stays inside
                // the canvas.
                val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
                val topLeft = Offset(stroke / 2f, stroke / 2f)
                drawArc(p.line, 0f, 360f, false, topLeft = topLeft, size = arcSize, style = Stroke(stroke))
                // Starts at -90 degrees (12 o'clock) and sweeps clockwise by the animated fraction
                // of 360 over the full grey track.
                drawArc(progressColour, -90f, anim.value * 360f, false, topLeft = topLeft, size = arcSize,
                    style = Stroke(stroke, cap = StrokeCap.Round))
            }
            Text(value, color = p.text, fontWeight = FontWeight.ExtraBold,
                fontSize = if (value.length > 6) 12.sp else 15.sp, maxLines = 1)
        }
        Text(label, color = p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(sub, color = p.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** RpBar — two-track bar: planned track plus actual fill, scaled to max. */
@Composable
internal fun RpBar(pl: Long, act: Long, max: Long, planOnly: Boolean) {
    val p = LocalPalette.current
    // max is raised to at least 1 so the fractions below never divide by zero; max 0 or negative
    // scales against 1.
    val m = kotlin.math.max(1L, max)
    Box(Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(p.line)) {
        Box(Modifier.fillMaxWidth((pl / m.toFloat()).coerceIn(0f, 1f)).fillMaxHeight()
            .background(p.accent.copy(alpha = if (planOnly) 0.9f else 0.35f)))
        if (!planOnly) Box(Modifier.fillMaxWidth((act / m.toFloat()).coerceIn(0f, 1f)).fillMaxHeight()
            .background(if (pl in 1L until act) p.danger else p.accent))
    }
}
