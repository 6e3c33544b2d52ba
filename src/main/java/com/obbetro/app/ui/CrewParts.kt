/*
 * Provides small Compose building blocks for the crew screens: chips, tags, a segmented picker, a
 * banner, a grid, a highlight modifier and a text field. Most of them take their colours from
 * LocalPalette.current, and several use the shared chamfer6 shape so their borders, fills and
 * clipping follow the same outline. None of them keeps state of its own. Values come in as
 * parameters, and user actions go out only through the onClick, onPick and on callbacks that the
 * caller supplies.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Draws a badge-and-label chip inside a larger tap target. The outer Box has a minimum height of
 * 44dp, while the visible chip is a 28dp Row centred inside it, so the touch area is larger than
 * the drawn chip.
 */
@Composable
internal fun CrewPayChip(
    label: String,
    badge: String,
    part: Boolean,
    desc: String,
    tag: String,
    onClick: () -> Unit
) {
    val p = LocalPalette.current
    // Chip ink depends on the surface; the solid ink is fixed.
    val quiet = if (p.dark) Color(0xFFC8F135) else Color(0xFF0E9F63)
    val solid = Color(0xFF0B1120)
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = desc
                role = Role.Button
            }
            .testTag(tag),
        contentAlignment = Alignment.Center
    ) {
        Row(
            // A part chip is outlined, otherwise it is filled.
            modifier = Modifier
                .height(28.dp)
                .then(
                    if (part) Modifier.border(2.dp, quiet, RectangleShape)
                    else Modifier.background(quiet)
                )
                .padding(start = 4.dp, end = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Square 20dp badge slot.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(if (part) quiet else solid),
                contentAlignment = Alignment.Center
            ) {
                // The badge inverts the chip's colours: an outlined part chip gets a quiet-filled
                // badge with solid text, and a filled chip gets a solid badge with quiet text, so
                // the badge always contrasts with what surrounds it.
                Text(
                    badge,
                    color = if (part) solid else quiet,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 12.sp
                )
            }
            // An outlined chip has no fill behind its label, so the label uses the palette text
            // colour; on the quiet fill it uses the fixed solid ink. Wrapping is off, so a long
            // label stays on one line.
            Text(
                label.uppercase(),
                color = if (part) p.text else solid,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.04.sp,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

@Composable
internal fun CrewProgTag(text: String, warn: Boolean) {
    val p = LocalPalette.current
    // 1dp outline and text in the same warn or accent colour.
    val c = if (warn) p.warn else p.accent
    // The first padding sits outside the border and acts as a 6dp top margin. The second padding
    // sits inside the border and spaces the text away from the outline.
    Box(
        modifier = Modifier
            .padding(top = 6.dp)
            .border(1.dp, c, RectangleShape)
            .padding(horizontal = 7.dp, vertical = 2.dp)
            .testTag("crew-prog"),
        contentAlignment = Alignment.TopStart
    ) {
        // The spacing values scale with the font size: 0.66sp is 0.06 of 11sp, and 15.95sp is 1.45
        // times 11sp.
        Text(
            text.uppercase(),
            color = c,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.66.sp,
            lineHeight = 15.95.sp
        )
    }
}

/** Segmented row of equal-width options; the option whose key equals [sel]
 *  is filled and marked selected. */
@Composable
internal fun CrewSeg(
    items: List<Pair<String, String>>,
    sel: String,
    tagOf: (String) -> String,
    vMargin: Boolean = true,
    onPick: (String) -> Unit
) {
    val p = LocalPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (vMargin) Modifier.padding(vertical = 12.dp) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each pair is a key and a label, and each option takes an equal weight-1 share of the
        // width. If sel matches no key, no option is filled; if keys repeat, every option that
        // matches is filled.
        items.forEach { (key, label) ->
            val on = key == sel
            // The clip comes before the background so the fill follows the chamfer, and the border
            // is drawn with the same shape so the outline matches the fill.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(chamfer6)
                    .background(if (on) p.accentFill else p.card)
                    .border(1.dp, if (on) p.accentFill else p.line, chamfer6)
                    .clickable { onPick(key) }
                    .semantics {
                        // Options are exposed as tabs, with the selected flag matching the visual
                        // fill.
                        selected = on
                        role = Role.Tab
                    }
                    .testTag(tagOf(key)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = if (on) p.onAccentFill else p.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    // Single line; a long label ellipsizes inside its own share.
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** Warn banner, announced through a polite live region. */
@Composable
internal fun CrewBanner(text: String, tag: String = "crew-archived") {
    val p = LocalPalette.current
    // A polite live region lets accessibility services announce changes to the text without
    // interrupting current speech.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(chamfer6)
            .border(1.dp, p.warn, chamfer6)
            .padding(10.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag(tag),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text, color = p.warn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Grid of [count] cells laid out in rows. The column count follows the
 *  available width (158dp per column including an 8dp gap), capped at
 *  [count]. Cells in a row stretch to the tallest one; empty tracks in the
 *  last row are filled with spacers. */
@Composable
internal fun CrewGrid(count: Int, cell: @Composable (Int, Modifier) -> Unit) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth()
    ) {
        val gap = 8.dp
        // Each column needs 158dp, and the last column has no trailing gap, so the gap is added
        // back before dividing. For example, a width of 340dp gives (340 + 8) / 158 = 2.2, which
        // becomes 2 columns. When count is 0 or 1, the upper bound is 1, so there is a single
        // column.
        val cols = ((maxWidth + gap) / 158.dp).toInt().coerceIn(1, max(1, count))
        // This is ceiling division: 5 cells in 2 columns give 3 rows. When count is 0, there are
        // no rows and nothing is drawn.
        val rows = (count + cols - 1) / cols
        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start
        ) {
            // Setting the row height to IntrinsicSize.Min, and passing fillMaxHeight to each cell,
            // lets every cell in a row stretch to the tallest cell's height.
            repeat(rows) { r ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    repeat(cols) { j ->
                        val i = r * cols + j
                        if (i < count) {
                            cell(i, Modifier.weight(1f).fillMaxHeight())
                        } else {
                            Spacer(Modifier.weight(1f)) // empty track keeps equal widths
                        }
                    }
                }
            }
        }
    }
}

/** When [on], fills with [card] and draws a 2dp [accent] rule along the
 *  bottom edge; otherwise the modifier is returned unchanged. */
internal fun Modifier.crewTodayHead(on: Boolean, card: Color, accent: Color): Modifier =
    if (!on) this
    else this
        .background(card)
        .drawBehind {
            // The stroke is centred on its line, so placing the line half a stroke width above the
            // bottom keeps the whole 2dp rule inside the bounds. Because it is drawn behind, the
            // content paints over it.
            val w = 2.dp.toPx()
            drawLine(accent, Offset(0f, size.height - w / 2), Offset(size.width, size.height - w / 2), w)
        }

/** Single-line outlined text field with a floating label, an optional
 *  placeholder and the given keyboard type. [keyboard] and [testTag] are
 *  other names for [kb] and [tag]. */
@Composable
internal fun CrewField(
    v: String,
    on: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    kb: KeyboardType = KeyboardType.Text,
    tag: String = label,
    keyboard: KeyboardType = kb,
    testTag: String = tag
) {
    val p = LocalPalette.current
    // The keyboard and testTag parameters are the ones actually used. By default they take kb and
    // tag, and tag defaults to label, so callers may pass either name; an explicit keyboard or
    // testTag wins over kb or tag. A null placeholder leaves the placeholder slot empty.
    OutlinedTextField(
        value = v,
        onValueChange = on,
        modifier = modifier.fillMaxWidth().testTag(testTag),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it, color = p.muted) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        shape = chamfer6,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = p.text,
            unfocusedTextColor = p.text,
            cursorColor = p.accent,
            focusedBorderColor = p.accent,
            unfocusedBorderColor = p.line,
            focusedLabelColor = p.accent,
            unfocusedLabelColor = p.muted
        )
    )
}
