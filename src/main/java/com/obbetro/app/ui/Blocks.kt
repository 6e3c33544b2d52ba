package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Applies a test tag only when one is given. */
internal fun Modifier.tagIf(tag: String?): Modifier = if (tag != null) testTag(tag) else this

/** Full-height colour stripe of width [Design.STRIPE] at the left edge. */
fun Modifier.leftStripe(color: Color): Modifier =
    drawBehind { drawRect(color, size = Size(Design.STRIPE.toPx(), size.height)) }

/** Small spaced label in the muted colour (or [color]) above a group of fields or rows. */
@Composable
fun Caps(text: String, color: Color? = null, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) {
    Text(
        text, modifier, color = color ?: LocalPalette.current.muted, fontSize = 12.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp, maxLines = maxLines, overflow = TextOverflow.Ellipsis,
    )
}

/** Section heading inside a list. */
@Composable
fun SectionHead(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.padding(top = 8.dp, bottom = 4.dp), color = LocalPalette.current.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)

/** Thin line between groups. */
@Composable
fun HRule(modifier: Modifier = Modifier) = HorizontalDivider(modifier, 1.dp, LocalPalette.current.line)

/** Muted small print. */
@Composable
fun Small(text: String, modifier: Modifier = Modifier) = Text(text, modifier, color = LocalPalette.current.muted, fontSize = 12.sp)

/** A soft rounded note in place of an empty list. */
@Composable
fun NotePill(text: String, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    val shape = Design.pill(chamfer12)
    Text(
        text, modifier.fillMaxWidth().clip(shape).background(p.bg2).border(1.dp, p.line, shape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = p.muted, fontSize = 13.sp,
    )
}

/**
 * The house card: chamfered (or rounded on Loop), card-coloured, with a line border.
 * [color] or [accent] draws a left stripe, [tint] washes the fill, and [edge], [stroke] or
 * [borderColor] recolour the border. With [onClick] the whole card is tappable.
 */
@Composable
fun AtCard(
    modifier: Modifier = Modifier,
    color: Color? = null,
    onClick: (() -> Unit)? = null,
    accent: Color? = null,
    tint: Color? = null,
    edge: Color? = null,
    stroke: Color? = null,
    borderColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalPalette.current
    val shape = Design.shape(chamfer12)
    val stripe = color ?: accent
    Column(
        modifier.fillMaxWidth().clip(shape)
            .background(if (tint != null) lerp(p.card, tint, 0.12f) else p.card)
            .border(1.dp, edge ?: stroke ?: borderColor ?: p.line, shape)
            .then(if (stripe != null) Modifier.leftStripe(stripe) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = if (stripe != null) 14.dp + Design.STRIPE else 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}

/** Screen header: back arrow (when [onBack] is given), title, optional subtitle, then [actions]. */
@Composable
fun TopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    back: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = if (onBack != null) 4.dp else 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) IconButton(onBack, Modifier.testTag("back")) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, back ?: "Back", tint = p.text)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = p.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, color = p.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp), content = actions)
    }
}

/**
 * A full screen on the page background: a [TopBar] (left out when there is neither a title nor
 * [onBack]) above [content]. [menu] or [actions] fill the bar's right end; [back] names the back
 * arrow.
 */
@Composable
fun Page(
    title: String = "",
    sub: String? = null,
    onBack: (() -> Unit)? = null,
    menu: (@Composable RowScope.() -> Unit)? = null,
    back: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(LocalPalette.current.bgBrush).systemBarsPadding()) {
        if (title.isNotEmpty() || onBack != null) TopBar(title, sub, onBack, back) {
            menu?.invoke(this)
            actions?.invoke(this)
        }
        content()
    }
}

/** Centred spinner while a screen or list loads. */
@Composable
fun Loading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(24.dp).testTag("loading"), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = LocalPalette.current.accent)
    }
}

/** A screen's error line; nothing when [err] is null. */
@Composable
fun ErrLine(err: String?) {
    if (err == null) return
    Text(err, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("err"),
        color = LocalPalette.current.danger, fontSize = 13.sp)
}

/** A form's error text under its fields; nothing when [err] is null. */
@Composable
fun FormError(err: String?, tag: String? = null, fontSize: TextUnit = 13.sp) {
    if (err == null) return
    Text(err, Modifier.padding(top = 4.dp).tagIf(tag), color = LocalPalette.current.danger, fontSize = fontSize)
}

/** Muted centred message for an empty list. */
@Composable
fun Empty(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp),
        color = LocalPalette.current.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
}

/** The same empty message, used inside padded lists. */
@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) = Empty(text, modifier)

/** The app's name in the brand gradient; tapping it runs [onTap]. */
@Composable
fun Wordmark(onTap: () -> Unit, modifier: Modifier = Modifier) {
    Text(
        "ObbeTro", modifier.clickable(onClick = onTap).testTag("wordmark"),
        style = TextStyle(brush = LocalPalette.current.brand, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold),
    )
}

/** Square tinted box holding an invitation icon. */
@Composable
fun InvIconBox(icon: ImageVector) {
    val p = LocalPalette.current
    val shape = Design.shape(chamfer6, 10.dp)
    Box(Modifier.padding(end = 12.dp).size(40.dp).clip(shape).background(p.accent.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(22.dp), tint = p.accent)
    }
}

/** Small round avatar: the person's initial on their colour. */
@Composable
fun MiniAvatar(person: Map<String, Any?>, size: Int = 28) {
    val p = LocalPalette.current
    val name = person["display_name"]?.toString().orEmpty()
    val bg = runCatching { hex(person["color"] as String) }.getOrDefault(p.muted)
    Box(Modifier.size(size.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
        Text(name.trim().take(1).uppercase().ifEmpty { "?" }, color = Color.White, fontSize = (size * 0.45f).sp, fontWeight = FontWeight.Bold)
    }
}

/** The small pills under a list row's text, coloured by their kind. */
@Composable
fun RowTags(tags: List<RowTag>, modifier: Modifier = Modifier) {
    if (tags.isEmpty()) return
    val p = LocalPalette.current
    FlowRow(modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        tags.forEach { t ->
            val c = when (t.kind) {
                "ok" -> p.ok; "warn" -> p.warn; "snz" -> p.cyan; "prog", "rep" -> p.accent; else -> p.muted
            }
            if (t.kind == "text") Text(t.text, color = c, fontSize = 12.sp)
            else Text(t.text, Modifier.clip(Design.pill(chamfer6)).background(c.copy(alpha = 0.12f)).padding(horizontal = 7.dp, vertical = 1.dp),
                color = c, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Titled sheet with a close ✕ over scrollable [content]; [footer] stays below it. Built on the
 * house [AlertDialog], tagged [tag].
 */
@Composable
fun AtSheet(
    title: String,
    tag: String,
    onClose: () -> Unit,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { if (footer != null) Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), content = footer) },
        modifier = Modifier.testTag(tag),
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) },
    )
}

/** One-field dialog: [onConfirm] gets the trimmed text. */
@Composable
internal fun TextDialog(title: String, label: String, confirm: String = "Save", onDismiss: () -> Unit, onConfirm: (String) -> Unit) =
    NameDialog(title, label, "", onDismiss, confirm, onConfirm)
