/*
 * Holds the app's button, icon-button, row-link and choice-chip composables. GradButton,
 * OutlineButton and Btn each pick a fill brush, a border colour and a foreground colour from
 * LocalPalette and pass them to the private BlockBtn, which owns the shape, the disabled dimming,
 * the click handling and the padding. PrimaryBtn and OutlineBtn only forward to GradButton and
 * OutlineButton. Pick draws one chip, Picks wraps chips into rows, and Pill runs Pick under a
 * palette passed in. SqIcon, RowLink, TextRowBtn and SelectorTile lay out their own rows, and
 * SelectorTile takes its palette as a parameter instead of reading LocalPalette.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Looks of [Btn]. */
enum class Variant { primary, plain, ghost, scan }

/** Heights of [Btn]. */
enum class Size { sm, md }

/** Shared body of the block buttons: a pill (chamfer outside Loop) with an optional icon. */
@Composable
private fun BlockBtn(
    text: String, modifier: Modifier, enabled: Boolean, icon: ImageVector?,
    fill: Brush?, border: Color?, fg: Color, height: Int = 48, onClick: () -> Unit,
    body: (@Composable (String, Color) -> Unit)? = null,
) {
    // The same shape is used for the clip and the border, so the outline follows the clipped edge.
    val shape = Design.pill(chamfer6)
    // Modifier order matters: the clip comes before the background so the fill takes the pill
    // shape, and the padding comes after clickable so the padded area is also tappable. A disabled
    // button is drawn at half alpha and its clickable ignores taps. Any height under 48 gets
    // compact spacing: Btn's small size of 36 gives 10dp side padding and 13sp text, while 48
    // gives 18dp and 15sp.
    Row(
        modifier.heightIn(min = height.dp).clip(shape)
            .then(if (fill != null) Modifier.background(fill) else Modifier)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (height < 48) 10.dp else 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is tinted with the foreground colour so it matches the label.
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = fg)
        // A custom body gets the same text and foreground colour but replaces the default Text, so
        // the size-based font and the one-line ellipsis do not apply to it.
        if (body != null) body(text, fg)
        else Text(text, color = fg, fontSize = if (height < 48) 13.sp else 15.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The main call to action: gradient (solid accent on Loop) fill. */
@Composable
fun GradButton(
    text: String = "",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    label: String? = null,
    action: (() -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    val p = LocalPalette.current
    // A non-null label is shown instead of text, and a non-null action is run instead of onClick.
    // No border is passed, so only the cta fill frames the button, at the default height of 48.
    BlockBtn(label ?: text, modifier, enabled, icon, p.cta, null, p.onCta, onClick = action ?: onClick)
}

/** The secondary action: card fill with a line border. */
@Composable
fun OutlineButton(
    text: String = "",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    leading: ImageVector? = null,
    leadingIcon: ImageVector? = null,
    action: (() -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    val p = LocalPalette.current
    // The first non-null of icon, leading and leadingIcon is shown; for example, if only
    // leadingIcon is set, that icon is used.
    BlockBtn(text, modifier, enabled, icon ?: leading ?: leadingIcon, SolidColor(p.card), p.line, p.text, onClick = action ?: onClick)
}

/** [GradButton] under its other name. */
@Composable
fun PrimaryBtn(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    GradButton(text, modifier, enabled, onClick = onClick)

/** [OutlineButton] under its other name. */
@Composable
fun OutlineBtn(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    OutlineButton(text, modifier, enabled, onClick = onClick)

/**
 * General button: [primary] or [variant] pick the look, [size] the height; while [loading] it
 * shows a spinner and ignores taps. [content] draws the label itself from the text and colour.
 */
@Composable
fun Btn(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    loading: Boolean = false,
    variant: Variant = if (primary) Variant.primary else Variant.plain,
    size: Size = Size.md,
    content: (@Composable (String, Color) -> Unit)? = null,
) {
    val p = LocalPalette.current
    // Each variant maps to a triple of fill brush, border colour and foreground colour, where null
    // means that part is left out.
    val (fill, border, fg) = when (variant) {
        Variant.primary -> Triple(p.cta, null, p.onCta)
        Variant.plain -> Triple(SolidColor(p.card), p.line, p.text)
        // A ghost button has neither fill nor border, only muted text.
        Variant.ghost -> Triple(null, null, p.muted)
        // The scan look uses accent at 14% alpha as the fill, with the accent for both the border
        // and the text.
        Variant.scan -> Triple(SolidColor(p.accent.copy(alpha = 0.14f)), p.accent, p.accent)
    }
    // The small size gives 36, which falls under BlockBtn's threshold of 48 and so selects its
    // compact padding and font.
    val h = if (size == Size.sm) 36 else 48
    // While loading, the button is replaced by a spinner in a Box that keeps the same minimum
    // height but has no click handler and shows no text.
    if (loading) Box(modifier.heightIn(min = h.dp), contentAlignment = Alignment.Center) {
        // Btn always passes enabled as true and no icon, so it is never dimmed and never shows a
        // leading icon.
        CircularProgressIndicator(Modifier.size(20.dp), color = p.accent, strokeWidth = 2.dp)
    }
    else BlockBtn(text, modifier, true, null, fill, border, fg, h, onClick, content)
}

/** Square icon button for bars and rows. */
@Composable
fun SqIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tag: String? = null,
    tt: String? = null,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // The 40dp box is clipped to Design.circle(chamfer6), and the border uses that same shape.
    val shape = Design.circle(chamfer6)
    // contentDescription also serves as the click label for accessibility. The test tag falls back
    // to tt when tag is null, and no tag is applied when both are null.
    Box(
        modifier.size(40.dp).clip(shape).background(p.card).border(1.dp, p.line, shape)
            .clickable(onClickLabel = contentDescription, onClick = onClick).tagIf(tag ?: tt),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, Modifier.size(20.dp), tint = p.text) }
}

/** Tappable settings-style row: icon, title, optional [sub] line and a chevron. */
@Composable
fun RowLink(icon: ImageVector, title: String, sub: String? = null, testTag: String? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    // The clip comes before clickable, so the touch feedback stays inside the row's shape.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(Design.shape(chamfer6, 12.dp)).clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp).tagIf(testTag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = p.accent)
        // weight(1f) takes up the remaining width, which pushes the chevron to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = p.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (sub != null) Text(sub, color = p.muted, fontSize = 13.sp)
        }
        Icon(Icons.Filled.ChevronRight, null, tint = p.muted)
    }
}

/** Text-only row button in the accent colour, with an optional leading icon. */
@Composable
fun TextRowBtn(label: String, icon: ImageVector? = null, tag: String? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    // No clip is applied, so the touch feedback covers the whole row.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable(onClick = onClick).padding(horizontal = 4.dp).tagIf(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = p.accent)
        Text(label, color = p.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** One choice chip; the [selected] one is drawn in the accent. */
@Composable
fun Pick(label: String, selected: Boolean, testTag: String? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    val shape = Design.pill(chamfer6)
    // A selected chip has an accent fill at 16% alpha, an accent border and accent text; otherwise
    // it has the card fill, the line border and the text colour. The padding comes after
    // clickable, so the chip's padded area is tappable.
    Text(
        label,
        Modifier.clip(shape).background(if (selected) p.accent.copy(alpha = 0.16f) else p.card)
            .border(1.dp, if (selected) p.accent else p.line, shape)
            .clickable(onClick = onClick).tagIf(testTag)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) p.accent else p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
    )
}

/** [Pick] with the palette passed in. */
@Composable
fun Pill(label: String, on: Boolean, p: Palette, onClick: () -> Unit) =
    CompositionLocalProvider(LocalPalette provides p) { Pick(label, on, onClick = onClick) }

/** A wrapping row of [Pick]s. */
@Composable
fun Picks(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Chips are spaced 8dp apart both ways and wrap onto a new line when the width runs out.
    FlowRow(modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

/**
 * A choosable tile: [title], optional [subtitle], a check when [selected]. An [auto] entry (one
 * found from the device's place) shows a place mark when there is no [icon]; a [disabled] tile
 * ignores taps.
 */
@Composable
fun SelectorTile(
    title: String,
    auto: Boolean,
    disabled: Boolean,
    selected: Boolean,
    icon: ImageVector?,
    p: Palette,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    val shape = Design.shape(chamfer12)
    // The 3dp vertical padding sits before the clip, so it spaces tiles apart outside their border
    // and tap area. A disabled tile is drawn at half alpha and its clickable ignores taps. An
    // explicit icon takes precedence, the place mark is shown only for auto tiles without one, and
    // otherwise no leading icon appears.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(shape)
            .background(if (selected) p.accent.copy(alpha = 0.12f) else p.card)
            .border(1.dp, if (selected) p.accent else p.line, shape)
            .alpha(if (disabled) 0.5f else 1f)
            .clickable(enabled = !disabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        (icon ?: if (auto) Icons.Outlined.Place else null)?.let { Icon(it, null, Modifier.size(20.dp), tint = p.accent) }
        Column(Modifier.weight(1f)) {
            // The title is kept to one line, while the subtitle may use two, both ending in an
            // ellipsis.
            Text(title, color = p.text, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, color = p.muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Only the check carries a content description, so screen readers announce the selected
        // state; the other icons in the tile are decorative.
        if (selected) Icon(Icons.Filled.Check, "Selected", tint = p.accent)
    }
}
