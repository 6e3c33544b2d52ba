/*
 * Provides small building blocks for list screens, mostly grocery shopping: a quantity-prefixed
 * title, category headings, a shopping status hint, a locked tick box, the lock explanation
 * dialog, the start/stop shopping button, an empty state and outlined repeat tags. The composables
 * take their colours from LocalPalette and hold no state of their own. Callers decide what is
 * shown and handle every click through the lambdas they pass in.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Celebration
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Item title with its quantity, if any, in bold accent in front. */
fun qtyTitle(i: Map<String, Any?>, accent: Color): AnnotatedString = buildAnnotatedString {
    // The quantity text comes from ShopRules. When it is null, only the title is appended, with no
    // leading space.
    val q = ShopRules.qtyText(i)
    if (q != null) {
        withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Black)) { append(q) }
        append(" ")
    }
    append(i["text"].toString())
}

/** Category heading — spaced, uppercase. */
@Composable
fun CatHead(name: String) {
    val p = LocalPalette.current
    // Letter spacing of 1.68 sp is 0.14 of the 12 sp font size.
    Text(name.uppercase(), Modifier.padding(top = 16.dp, bottom = 6.dp).testTag("cat"), color = p.accent,
        fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.68.sp)
}

/**
 * Status hint: a solid ok-outlined chamfer while shopping,
 * a dashed line-coloured one otherwise.
 */
@Composable
fun ShopHint(text: String, on: Boolean, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // This value colours the text: ok while shopping, muted otherwise. The border colours are
    // chosen separately below.
    val outline = if (on) p.ok else p.muted
    Text(
        text, modifier
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 2.dp).fillMaxWidth()
            .then(if (on) Modifier.border(1.dp, p.ok, chamfer7)
            else Modifier.drawBehind {
                // The dashed frame is drawn behind the text along the same chamfer7 outline: 1 dp
                // wide, with 4 dp dashes and 3 dp gaps. It is drawn by hand because border() has
                // no dash option.
                drawOutline(chamfer7.createOutline(size, layoutDirection, this), p.line,
                    style = Stroke(1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
                )
            })
            .padding(horizontal = 12.dp, vertical = 8.dp).testTag("shophint"),
        color = outline, fontSize = 14.sp,
    )
}

/** Dashed chamfered box with a padlock; the dashes scale with the box width. */
@Composable
fun LockedBox() {
    val p = LocalPalette.current
    val chamfer = Chamfer(5.dp)
    Box(Modifier.size(34.dp).drawBehind {
        // Scale from the 34-unit design width to the actual pixel width. For example, at density 2
        // the box is 68 px wide, so sc is 2 and the 9/7 pattern becomes 18 px dashes with 14 px
        // gaps.
        val sc = size.width / 34f
        drawOutline(
            chamfer.createOutline(size, layoutDirection, this),
            p.muted, style = Stroke(2.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(9f * sc, 7f * sc))),
        )
    }, contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Lock, null, Modifier.size(15.dp), tint = p.muted)
    }
}

/** Lock dialog: who is shopping when a trip is running, otherwise how to start one. */
@Composable
fun LockSheet(trip: Map<String, Any?>?, who: String, onStart: () -> Unit, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    // A running trip means someone else is shopping, so the dialog shows who it is and returns.
    // The start-shopping dialog below is therefore never built in the same call.
    if (trip != null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { DlgBtn(onDismiss, Modifier.testTag("lock-ok"), primary = true) { Text("Got it") } },
            title = { Text("$who is Shopping Right Now", color = p.text) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Only the person shopping can tick items off, so two people don't buy the same thing.",
                    color = p.muted)
                Text(buildAnnotatedString {
                    append("You can still ")
                    withStyle(SpanStyle(color = p.text, fontWeight = FontWeight.Bold)) { append("add items") }
                    append(", and $who gets a ping right away.")
                }, color = p.muted) } },
        )
        return
    }
    // With no trip running, the start button closes this dialog first and then calls onStart.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { DlgBtn({ onDismiss(); onStart() }, Modifier.testTag("lock-start"), primary = true) {
            Text("Start Shopping") } },
        dismissButton = { DlgBtn(onDismiss, Modifier.testTag("lock-notnow"), primary = false) { Text("Not now") } },
        title = { Text("Ticking Off Happens While You Shop", color = p.text) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("This isn't a problem. Grocery lists work this way so nothing gets ticked off by accident at home.",
                color = p.muted)
            Text(buildAnnotatedString {
                append("You can ")
                withStyle(SpanStyle(color = p.text, fontWeight = FontWeight.Bold)) {
                    append("add and edit items anytime") }
                append(". When you're at the store, tap Start shopping to unlock the boxes.")
            }, color = p.muted) } },
    )
}

/** Start shopping / stop shopping head button. */
@Composable
fun ShopHeadBtn(stop: Boolean, onClick: () -> Unit) {
    val p = LocalPalette.current
    // The chamfered pill clips both the background and the ripple. Padding comes after clickable,
    // so the whole padded area takes taps.
    Row(
        Modifier.padding(end = 6.dp)
            .clip(Design.pill(chamfer6))
            .background(p.cta)
            .clickable(onClick = onClick)
            .testTag(if (stop) "stopshop" else "startshop")
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cart icon shows only on the start variant; the stop variant has a ■ glyph in its
        // text instead.
        if (!stop) { Icon(Icons.Outlined.ShoppingCart, null, Modifier.size(18.dp), tint = p.onCta)
            Spacer(Modifier.width(6.dp)) }
        Text(if (stop) "■ Stop Shopping" else "Start Shopping",
            color = p.onCta, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Empty state: sparkle icon, or celebration when done. */
@Composable
fun ListEmpty(done: Boolean, text: String = if (done) "All done!" else "Nothing here yet.") {
    // The default text follows done, but a text passed by the caller replaces it while the icon
    // still follows done.
    val p = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 40.dp).testTag("list-empty"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(if (done) Icons.Outlined.Celebration else Icons.Outlined.AutoAwesome, null,
            Modifier.size(46.dp), tint = p.accent)
        Spacer(Modifier.height(6.dp))
        Text(text, color = p.muted, textAlign = TextAlign.Center)
    }
}

/** Uppercase outlined tags: section, rule, carry-forward state and paid. */
@Composable
fun RepeatTags(sec: String?, rule: String, carry: Boolean, paid: String?) {
    // Tags appear in a fixed order: section if given, rule if not blank, then exactly one carry
    // tag, then paid if given. The carry-forward tag uses the warn colour.
    val p = LocalPalette.current
    FlowRow(Modifier.padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (sec != null) Tag(sec, p.line, p.muted)
        if (rule.isNotBlank()) Tag(rule, p.line, p.muted)
        if (carry) Tag("carries forward", p.warn, p.warn) else Tag("expires if missed", p.line, p.muted)
        // The paid tag is the only filled one. Color(p.ok.value) rebuilds ok from its packed
        // value, so the fill matches the border, with ink text on top.
        if (paid != null) Tag(paid, p.ok, p.ink, Color(p.ok.value))
    }
}

/**
 * Shared tag: uppercased single-line text with an optional fill under a 1 dp rectangular border.
 */
@Composable private fun Tag(text: String, border: Color, fg: Color, fill: Color? = null) {
    Text(text.uppercase(), Modifier
        .then(if (fill != null) Modifier.background(fill) else Modifier)
        .border(1.dp, border).padding(horizontal = 6.dp).testTag("rtag"),
        color = fg, fontSize = 11.sp, letterSpacing = 0.88.sp, maxLines = 1)
}
