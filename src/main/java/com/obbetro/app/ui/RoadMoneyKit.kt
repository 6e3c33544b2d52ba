/*
 * Shared Compose building blocks for the road-trip screens: money formatting in the signed-in
 * user's first enabled currency, lookups from stored ids to icons, categories and colours, small
 * styled widgets, and a settlement table. The composables take their colours from LocalPalette
 * rather than from parameters. RoadSettleBody ties the pieces together: it drops deleted expenses,
 * gets per-person totals, balances and payment pairs from RoadMoneyRules and RoadCore, and lays
 * them out with RoadAv, RoadMut and RoadChip. Every amount it shows goes through rMoney.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AirportShuttle
import androidx.compose.material.icons.outlined.BeachAccess
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Cabin
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.LocalParking
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Toll
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ROAD: shared screen primitives and currency helpers.
// Presentation/theme plumbing only — money/totals stay in RoadCore/RoadMoneyRules.

// A trip is single-currency: the first of the user's enabled currencies.
internal fun Ctx.roadCur(): String = CrewMath.myCurs(app.session.user).first()

/**
 * Formats an amount in cents in the trip currency from roadCur, passing the dec flag through to
 * CrewMath.money unchanged. The settlement list passes true for payment amounts, while table cells
 * keep the default false.
 */
internal fun Ctx.rMoney(cents: Long, dec: Boolean = false): String =
    CrewMath.money(cents, roadCur(), dec)

// Maps a stored icon name to an outlined icon; unknown names get MoreHoriz.
internal fun roadIcon(name: String?): ImageVector = when (name) {
    "camera" -> Icons.Outlined.PhotoCamera
    "ticket" -> Icons.Outlined.ConfirmationNumber
    "parking" -> Icons.Outlined.LocalParking
    "mountain" -> Icons.Outlined.Landscape
    "bed" -> Icons.Outlined.Hotel
    "bus" -> Icons.Outlined.DirectionsBus
    "cal" -> Icons.Outlined.CalendarToday
    "car" -> Icons.Outlined.DirectionsCar
    "map" -> Icons.Outlined.Map
    "pdf" -> Icons.Outlined.PictureAsPdf
    "pin" -> Icons.Outlined.Place
    "sun" -> Icons.Outlined.WbSunny
    "van" -> Icons.Outlined.AirportShuttle
    "bolt" -> Icons.Outlined.Bolt
    "cash" -> Icons.Outlined.Payments
    "flag" -> Icons.Outlined.Flag
    "fork" -> Icons.Outlined.Restaurant
    "fuel" -> Icons.Outlined.LocalGasStation
    "gift" -> Icons.Outlined.CardGiftcard
    "link" -> Icons.Outlined.Link
    "plus" -> Icons.Outlined.Add
    "road" -> Icons.Outlined.Toll
    "star" -> Icons.Outlined.StarOutline
    "tent" -> Icons.Outlined.Cabin
    "text" -> Icons.Outlined.Notes
    "beach" -> Icons.Outlined.BeachAccess
    "check" -> Icons.Outlined.Check
    "heart" -> Icons.Outlined.FavoriteBorder
    "plane" -> Icons.Outlined.Flight
    "route" -> Icons.Outlined.Route
    "share" -> Icons.Outlined.Share
    "trash" -> Icons.Outlined.Delete
    "receipt" -> Icons.Outlined.ReceiptLong
    else -> Icons.Outlined.MoreHoriz
}

// Looks a category up by id; unknown ids fall back to the last category.
internal fun roadCat(id: String): RCat = RoadCore.CATS.firstOrNull { it.id == id } ?: RoadCore.CATS.last()

// ── Category accents (presentation-only, keyed by id) ─────────────────────────────────────────────
// Per-category chart colour with dark and light variants; unknown ids get a neutral grey.
internal fun roadCatColor(id: String, dark: Boolean): Color {
    // The map is rebuilt on each call, and the palette is chosen by the dark flag. Some ids share
    // a colour: gas and toll match, as do hotel and fly.
    val m = if (dark) mapOf(
        "ev" to 0xFF5EEAB0L, "gas" to 0xFFFFB547L, "toll" to 0xFFFFB547L,
        "food" to 0xFFFF5DA2L, "hotel" to 0xFF22E3FFL, "act" to 0xFFA78BFAL,
        "park" to 0xFF60A5FAL, "fly" to 0xFF22E3FFL, "gift" to 0xFF34D399L, "other" to 0xFFA3AED6L,
    ) else mapOf(
        "ev" to 0xFF0A774AL, "gas" to 0xFFC2410CL, "toll" to 0xFFC2410CL,
        "food" to 0xFFBE185DL, "hotel" to 0xFF0369A1L, "act" to 0xFF6D28D9L,
        "park" to 0xFF1D4ED8L, "fly" to 0xFF0369A1L, "gift" to 0xFF047857L, "other" to 0xFF54638DL,
    )
    // The fallback is the same value as the "other" entry of the chosen palette, so an unknown id
    // looks exactly like "other".
    return Color(m[id] ?: if (dark) 0xFFA3AED6L else 0xFF54638DL)
}

// Stable avatar colour from the traveller's position in the roster (unknown keys use the first colour).
internal fun roadAvColor(t: RTrip, k: String): Color {
    // indexOfFirst returns -1 for a key that is not in the roster, and coerceAtLeast turns that
    // into 0. So unknown keys share the first traveller's colour.
    val i = t.travellers.indexOfFirst { it.k == k }.coerceAtLeast(0)
    // There are six accents, and the roster index picks one in order.
    val accents = listOf(0xFF22E3FFL, 0xFFFF5DA2L, 0xFF2DD4BFL, 0xFFFFB547L, 0xFFA78BFAL, 0xFF34D399L)
    // Colours repeat every six travellers. For example, the eighth traveller has index 7, and 7 %
    // 6 = 1 gives the second accent.
    return Color(accents[i % accents.size])
}

// Small avatar: the traveller's colour and initial (the key itself when the traveller is unknown).
@Composable internal fun RoadAv(t: RTrip, k: String, size: Int = 20) {
    // When no traveller has this key, the raw key is used as the display name.
    val name = t.travellers.firstOrNull { it.k == k }?.name ?: k
    Box(Modifier.size(size.dp).clip(CircleShape).background(roadAvColor(t, k)),
        contentAlignment = Alignment.Center) {
        // The initial is drawn in one fixed dark colour whatever the palette, on top of the accent
        // background. Its font size is half the box, so the default 20 gives 10sp. An empty name
        // gives an empty initial.
        Text(name.take(1).uppercase(), color = Color(0xFF0B1020),
            fontSize = (size * 0.5).sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

// ── Shared layout shims ──────────────────────────────────────────────────────────────────────────

@Composable internal fun RoadTabColumn(tag: String, content: @Composable ColumnScope.() -> Unit) {
    // Scroll only when the parent gives a bounded height; otherwise just fill the width.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // A vertical scroll measured with an unbounded maximum height is rejected by Compose. So
        // the scroll modifier is added only when the incoming constraints have a bounded height,
        // and the column then also fills that height.
        val base = if (constraints.hasBoundedHeight) Modifier.fillMaxSize().verticalScroll(rememberScrollState()) else Modifier.fillMaxWidth()
        // The padding is applied after the scroll, so it scrolls with the content. The tag sits on
        // the column so tests can find each tab by name.
        Column(base.padding(horizontal = 12.dp, vertical = 10.dp).testTag(tag),
            verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

// Full-width card with an optional title row and right slot; content gets 14dp padding and 8dp
// vertical spacing.
@Composable internal fun RoadCard(title: String?, modifier: Modifier = Modifier, right: (@Composable () -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // The palette is read once here and used for the title colour.
    val p = LocalPalette.current
    // The caller's modifier comes first, and fillMaxWidth is added after it, so the card always
    // spans the width it is given.
    AtCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The header row appears if either a title or a right slot is given. With only a right
            // slot, an empty weighted Text still pushes the slot to the end.
            if (title != null || right != null) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The weight of 1 makes the title take all the space the right slot does not
                    // use.
                    Text(title ?: "", Modifier.weight(1f), color = p.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    if (right != null) right()
                }
            }
            // The content runs inside the padded column, so every child gets the 8dp spacing.
            content()
        }
    }
}

/**
 * The line height is always five more than the font size, so the default 13 gives 18sp.
 */
@Composable internal fun RoadMut(t: String, modifier: Modifier = Modifier, size: Int = 13) =
    Text(t, modifier, color = LocalPalette.current.muted, fontSize = size.sp, lineHeight = (size + 5).sp)

/**
 * This is a bold muted label, optionally followed by a plain muted note.
 */
@Composable internal fun RoadLbl(t: String, mut: String? = null) {
    val p = LocalPalette.current
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
        Text(t, color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The note is joined with a " · " separator and uses the same size as the label, but not
        // bold.
        if (mut != null) Text(" · $mut", color = p.muted, fontSize = 13.sp)
    }
}

// Subtle text action in the accent colour, no fill.
@Composable internal fun RoadLink(t: String, tag: String? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    // The modifier order matters here. Clipping before clickable keeps the ripple inside the
    // Chamfer6 shape, and padding after clickable makes the padded area part of the touch target.
    val params = Modifier.clip(Chamfer6).clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 6.dp)
    // A test tag is added only when one is given.
    Text(t, if (tag != null) params.testTag(tag) else params, color = p.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

// Selectable pill; exposes its selected state to accessibility.
@Composable internal fun RoadChip(on: Boolean, label: String, tag: String, icon: ImageVector? = null, lead: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    // The Design.loop flag picks the shape, and the same shape is passed to clip and to border so
    // that the fill and outline match. The minimum height of 40dp keeps the chip a usable touch
    // size.
    Row(Modifier.heightIn(min = 40.dp).clip(if (Design.loop.value) LoopShapes.pill else Chamfer6)
        .background(if (on) p.accentFill else p.card).border(1.dp, if (on) p.accentFill else p.line,
        if (Design.loop.value) LoopShapes.pill else Chamfer6).clickable(onClick = onClick)
        .semantics { selected = on }.testTag(tag).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // This foreground colour is shared by the icon and the label, so both flip together when
        // the chip is selected.
        val fg = if (on) p.onAccentFill else p.text
        // The icon has no content description, so the label text alone names the chip to
        // accessibility.
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = fg)
        // If both an icon and a lead slot are given, both are drawn, with the icon first.
        if (lead != null) lead()
        // The label stays on one line and is cut with an ellipsis when space runs out.
        Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * This is a segmented control with one equal-width cell per (id, label) pair.
 */
@Composable internal fun RoadSeg(opts: List<Pair<String, String>>, cur: String, tag: String, onPick: (String) -> Unit) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth().clip(Chamfer6).border(1.dp, p.line, Chamfer6), verticalAlignment = Alignment.Top) {
        // Each cell gets weight 1, so n options each take 1/n of the width.
        opts.forEach { (id, label) ->
            val on = id == cur
            // A cell is highlighted only when its id equals cur, so a cur that matches no id
            // leaves every cell unselected. Each cell's test tag is the base tag plus the id, for
            // example "sort-date".
            Box(Modifier.weight(1f).heightIn(min = 44.dp).background(if (on) p.accentFill else p.card)
                .clickable { onPick(id) }.semantics { selected = on }.testTag("$tag-$id"), contentAlignment = Alignment.Center) {
                // The label stays on one line with an ellipsis, so a long label cannot stretch its
                // cell.
                Text(label, Modifier.padding(horizontal = 4.dp), color = if (on) p.onAccentFill else p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * plan and act are fractions of the full width. Values outside 0 to 1 are clamped when drawn, and
 * values of zero or less draw nothing.
 */
@Composable internal fun RoadBar(plan: Float, act: Float?, over: Boolean, height: Int = 10, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // The actual bar turns to the danger colour when over is true, and the plan bar is a faint
    // accent.
    val planCol = p.accent2.copy(alpha = 0.35f); val actCol = if (over) p.danger else p.accentFill; val track = p.line.copy(alpha = 0.5f)
    Canvas(modifier.fillMaxWidth().height(height.dp)) {
        // A corner radius of half the height gives fully rounded ends.
        val corner = CornerRadius(size.height / 2f)
        // The track is drawn first at full size, so the plan and actual bars sit on top of it.
        drawRoundRect(track, cornerRadius = corner)
        if (plan > 0f) drawRoundRect(planCol, size = Size(size.width * plan.coerceIn(0f, 1f), size.height), cornerRadius = corner)
        // The actual bar is 60% of the height and starts 20% down, so it is centred inside the
        // plan bar. With the default 10dp height it covers 2dp to 8dp. A null act draws only the
        // plan bar.
        if (act != null && act > 0f) drawRoundRect(actCol, topLeft = Offset(0f, size.height * 0.2f), size = Size(size.width * act.coerceIn(0f, 1f), size.height * 0.6f), cornerRadius = corner)
    }
}

@Composable internal fun RoadIconBox(icon: ImageVector, tint: Color? = null, size: Int = 34) {
    val p = LocalPalette.current
    // The icon is 55% of the box size, so the default 34 gives about 18.7dp. The tint defaults to
    // the palette accent.
    Box(Modifier.size(size.dp).clip(Chamfer6).background(p.bg2), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size((size * 0.55f).dp), tint = tint ?: p.accent)
    }
}

// ── Settlement ───────────────────────────────────────────────────────────────────────────────────

@Composable internal fun RoadSettleBody(c: Ctx, t: RTrip, ex: List<RExpense>, title: String = "Per person", onSettle: ((RSettle) -> Unit)? = null) {
    val p = LocalPalette.current
    // Expenses whose deletedAt is null or empty count as live. All three calculations below use
    // only these expenses.
    val live = ex.filter { it.deletedAt.isNullOrEmpty() }
    // shares maps each key to a (paid, owed) pair. The balances and the settle pairs come from
    // RoadCore on the same live list.
    val shares = RoadMoneyRules.shareTotals(live); val bal = RoadCore.balances(live); val pairs = RoadCore.settle(live)
    // Roster keys plus balance keys, kept when they have a share or a non-zero balance.
    val people = (t.travellers.map { it.k } + bal.keys).distinct().filter { it in shares || (bal[it] ?: 0L) != 0L }
    // Every traveller whose kind is not "kid" counts as an adult, including those with no kind
    // set.
    val adultCount = t.travellers.count { it.kind != "kid" }
    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = p.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (adultCount > 0) RoadMut("split between the $adultCount adults unless set", size = 12)
    }
    // When no one qualifies, the table, including its header, is skipped.
    if (people.isNotEmpty()) {
        androidx.compose.foundation.layout.Column(Modifier.testTag("road-ptab"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            androidx.compose.foundation.layout.Row {
                // The spacer's 1.4 weight matches the name column below, so the headers line up
                // with the three money columns.
                androidx.compose.foundation.layout.Spacer(Modifier.weight(1.4f))
                listOf("Paid", "Share", "Balance").forEach { h -> Text(h, Modifier.weight(1f), color = p.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
            people.forEach { k ->
                val (paid, owed) = shares[k] ?: (0L to 0L); val b = bal[k] ?: 0L
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.foundation.layout.Row(Modifier.weight(1.4f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The avatar and the short name share the wider name column, and the name
                        // is cut with an ellipsis.
                        RoadAv(t, k); Text(RoadMoneyRules.short_(t, k), color = p.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Text(c.rMoney(paid), Modifier.weight(1f), color = p.text, fontSize = 14.sp)
                    Text(c.rMoney(owed), Modifier.weight(1f), color = p.text, fontSize = 14.sp)
                    // Balances within 50 cents count as even.
                    Text(RoadMoneyRules.signed(if (kotlin.math.abs(b) <= 50) 0L else b) { c.rMoney(it) }, Modifier.weight(1f),
                        color = when { b > 50 -> p.ok; b < -50 -> p.danger; else -> p.muted }, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
    // The payment list below does not depend on the table being shown.
    Text("Who owes whom", Modifier.padding(top = 6.dp), color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    // The even message appears only when RoadCore.settle returns no pairs, whatever the balance
    // column shows.
    if (pairs.isEmpty()) RoadMut("Everyone is even.", Modifier.testTag("road-even"))
    else pairs.forEachIndexed { i, s ->
        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth().testTag("road-owe-$i"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The test tags use the pair's position in the list, for example road-owe-0 and
            // road-owe-1.
            RoadAv(t, s.from); Text("${RoadMoneyRules.short_(t, s.from)} owes ${RoadMoneyRules.short_(t, s.to)}", Modifier.weight(1f), color = p.text, fontSize = 14.sp, maxLines = 2)
            // Payment amounts are formatted with dec set to true, unlike the table cells.
            RoadAv(t, s.to); Text(c.rMoney(s.amt, true), color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The Settle chip is always shown unselected, and it passes the whole RSettle pair
            // back to the caller.
            if (onSettle != null) RoadChip(on = false, label = "Settle", tag = "road-settle-$i") { onSettle(s) }
        }
    }
}
