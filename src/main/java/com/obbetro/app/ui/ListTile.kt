/*
 * Draws a home list tile in one of two modes, chosen by the remembered `side` state. In the card
 * mode a horizontal drag moves the card by `dx`. On release, a drag past 56dp either way sets
 * `side` and calls `ops.onSwiped`. In the acts mode `TileActs` replaces the card. Picking any act,
 * or the close button, sets `side` back to 0, and the act is routed to `ops` by its id.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.truthy
import kotlin.math.roundToInt

/**
 * A home list tile: the list's colour stripe, name, open count and kind (with [showType]), a pin
 * mark when [pinned]. Tapping opens the list; the tile is a drag row of [host] under its
 * [Reorder.tileKey]. [edge] recolours the border, e.g. while a drop lands on it. A swipe to the
 * left shows the tile's danger acts, to the right pin or unpin and the manage acts
 * ([ListMessages.tileActs]); "Move Up" and "Move Down" are its accessibility actions.
 */
@Composable
fun ListTile(
    l: Map<String, Any?>,
    pinned: Boolean,
    ops: HomeOps,
    showType: Boolean = false,
    ls: List<Map<String, Any?>> = emptyList(),
    host: DragHost? = null,
    shared: Boolean = false,
    colorOf: Map<Long, Color> = emptyMap(),
    modifier: Modifier = Modifier,
    edge: Color? = null,
) {
    val p = LocalPalette.current
    val id = long_(l["id"])
    val key = Reorder.tileKey(l)
    val drag = if (host != null) Modifier.dragRow(host, key).dragLift(host, key, Design.shape(chamfer12)) else Modifier
    val open = long_(l["open"]) ?: 0L
    val owner = (l["owner"] as? Map<*, *>)?.get("display_name")?.toString()
    // -1 shows the left acts, 1 the right ones, 0 the tile.
    var side by remember(id) { mutableIntStateOf(0) }
    // Both swipe states are keyed by `id`, so they start fresh when this slot shows a different
    // list.
    var dx by remember(id) { mutableFloatStateOf(0f) }
    // The swipe threshold is 56dp in pixels, for example 147px at density 2.625.
    val reach = with(LocalDensity.current) { 56.dp.toPx() }
    if (side != 0) {
        val (left, plus) = ListMessages.tileActs(l, ops.userKind, shared)
        // The right side puts pin or unpin first, then `plus`, then "share" only when shared and
        // not already in `plus`. For example, a pinned shared tile with `plus` = ["archive"] gets
        // ["unpin", "archive", "share"].
        val acts = if (side < 0) left else listOf(if (pinned) "unpin" else "pin") + plus + listOf("share").filter { shared && it !in plus }
        // The drag modifier stays on the acts row, so it is still a drag row of `host` under the
        // same key.
        TileActs(l, acts, modifier.then(drag)) { a ->
            side = 0
            // The unchecked cast only changes the static type. The same map is passed on and null
            // values stay in it.
            @Suppress("UNCHECKED_CAST") val m = l as Map<String, Any>
            // "" comes from the close button; the reset of `side` above is all it does.
            when (a) {
                "hide" -> ops.hide(m)
                // Pinned for everyone when it is my list and others are on it.
                "pin" -> ops.pin(m, l["role"] == "owner" && (l["members"] as? List<*>).orEmpty().size > 1)
                "" -> {}
                else -> ops.act?.invoke(m, a)
            }
        }
        // The early return keeps the card from being drawn while acts show.
        return
    }
    // `dx` sums the raw drag deltas, so the card follows the finger. With `reach` at 147px, -160
    // opens the left acts and 100 snaps back. `dx` is zeroed so the card sits in place again when
    // `side` returns to 0.
    val swipe = Modifier.offset { IntOffset(dx.roundToInt(), 0) }.draggable(rememberDraggableState { dx += it }, Orientation.Horizontal,
        onDragStopped = {
            side = if (dx < -reach) -1 else if (dx > reach) 1 else 0
            dx = 0f
            if (side != 0) ops.onSwiped()
        })
    // Screen reader users get the same -1 and 1 moves that dragging gives. Each action returns
    // true to report it as handled.
    @Suppress("UNCHECKED_CAST") val moves = Modifier.semantics {
        customActions = listOf(
            CustomAccessibilityAction("Move Up") { ops.move(l as Map<String, Any>, -1); true },
            CustomAccessibilityAction("Move Down") { ops.move(l as Map<String, Any>, 1); true },
        )
    }
    // A `colorOf` entry for this id wins over `listColor`. A tap does nothing when the id is
    // missing.
    AtCard(modifier.then(drag).then(swipe).then(moves).testTag("tile-${l["id"]}"), color = id?.let { colorOf[it] } ?: listColor(l, p), edge = edge,
        onClick = { if (id != null) ops.open(id) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // `weight(1f)` gives the name the free width, so the pin icon stays at the end.
            Text(l["name"]?.toString().orEmpty(), Modifier.weight(1f), color = p.text, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (pinned) Icon(Icons.Filled.PushPin, "Pinned", Modifier.size(16.dp), tint = p.muted)
        }
        // The parts drop out when absent: the count only when positive, the kind only with
        // `showType`, the owner only when shared. Open 3 with kind "grocery" and `showType` gives
        // "3 · grocery".
        val sub = listOfNotNull(
            open.takeIf { it > 0 }?.toString(),
            l["kind"]?.toString()?.takeIf { showType },
            owner?.takeIf { shared },
        ).joinToString(" · ")
        // An empty subline leaves the tile with the name row only.
        if (sub.isNotEmpty()) Text(sub, color = p.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A swiped tile's acts as a row of buttons; "" closes the row. */
@Composable
private fun TileActs(l: Map<String, Any?>, acts: List<String>, modifier: Modifier, onAct: (String) -> Unit) {
    // Scrolling lets a long act list run past the tile width.
    Row(modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).testTag("tile-acts-${l["id"]}"),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Known ids get fixed labels, and "lock" reads Unlock while `lock_on` is truthy. Unknown
        // ids show as they are.
        acts.forEach { a ->
            val label = when (a) {
                "hide" -> "Hide"; "lock" -> if (truthy(l["lock_on"])) "Unlock" else "Lock"; "clear" -> "Clear Done"
                "delete" -> "Delete"; "share" -> "Share"; "archive" -> "Archive"; "pin" -> "Pin"; "unpin" -> "Unpin"; else -> a
            }
            // Only "delete" uses the danger style. Each button is tagged with its act id.
            RowBtn(label, if (a == "delete") BtnKind.Danger else BtnKind.Plain, "act-$a") { onAct(a) }
        }
        // The close button sends "", which `ListTile` treats as close only.
        RowBtn("✕", BtnKind.TextMuted, "act-close") { onAct("") }
    }
}
