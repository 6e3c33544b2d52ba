/*
 * Renders one LazyColumn entry of the list screen: a section, or the group with no section, drawn
 * as a column with an optional tinted header row above its item rows. All screen state and
 * callbacks are fixed at construction, and invoke is called once per lazy index to render
 * items[idx]. Drag keys with the prefixes c-, h-, s- and i- link the section column, header row,
 * section grip and item rows to the shared DragHost, so lifts, borders and grips refer to the same
 * keys. Collapse state is read from the shared collapsed set and changed through CollapseToggle.
 * Each item row hands its swipe actions to SwipeDelete and its body to ListScreenItemContent.
 */
package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.truthy

/** Content of one LazyColumn item on the list screen: a section (or the unsectioned
 *  group) with its header row followed by its item rows. */
class ListScreenItems(
    private val items: List<Pair<Map<String, Any?>?, List<Map<String, Any?>>>>,
    private val layout: ListLayout,
    private val hasSections: Boolean,
    private val host: DragHost,
    private val collapsed: MutableState<Set<Long>>,
    private val palette: Palette,
    private val cats: Boolean,
    private val flashKey: MutableState<String?>,
    private val canOrder: Boolean,
    private val secOps: SectionOps?,
    private val sections: List<Map<String, Any?>>,
    private val listMap: Map<String, Any?>,
    private val prefs: SharedPreferences,
    private val prefKey: String,
    private val pins: List<Map<String, Any?>>,
    private val swipeOk: (Map<String, Any?>) -> Boolean,
    private val itemOps: ItemOps,
    private val arrowOn: Boolean,
    private val canWrite: Boolean,
    private val shop: Boolean,
    private val pickOf: (Map<String, Any?>) -> Boolean?,
    private val toggle: (Map<String, Any?>) -> Unit,
    private val nums: Map<Long, Int>,
    private val canEdit: Boolean,
    private val chores: List<Map<String, Any?>>,
    private val today: String,
) {
    /**
     * The caller must pass an idx that is inside items; the scope parameter is needed only for
     * animateItem.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // A null s marks the unsectioned group, and list holds the rows shown under it.
        val (s, list) = items[idx]
        // Done rows that belong to this section are handed to its header.
        val done = layout.done.filter { d -> s != null && idEq(d["section_id"], s["id"]) }
        val sid = long_(s?.get("id")) // unsectioned group has null id
        // The unsectioned group is stored as 0 in the collapsed set, so it can be collapsed like
        // any section; for example, a null sid gives the key 0.
        val secKey = sid ?: 0L
        // A collapsed key counts only while sections are shown; without sections, every row is
        // always drawn.
        val closed = hasSections && secKey in collapsed.value
        // This compares against the section grip key, so sid 5 is selected while host.dragging
        // equals "s-5".
        val selected = sid != null && host.dragging == "s-$sid"
        // Fade specs are null, so only placement changes animate; the column becomes a drag row
        // "c-$sid" only for a real section.
        Column(
            with(scope) {
                Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null)
            }.then(if (sid != null) Modifier.dragRow(host, "c-$sid").dragLift(host, "c-$sid", chamfer7) else Modifier).testTag("section"),
        ) {
            // The header row and its grip column are drawn only when the list has sections.
            if (hasSections) {
                // The header tint mixes 30% of the line colour into the card colour, and the
                // accent border appears while this section's grip is dragged.
                Row(
                    (if (sid != null) Modifier.dragRow(
                        host,
                        "h-$sid"
                    ) else Modifier).fillMaxWidth().heightIn(min = 54.dp).clip(chamfer7)
                        .background(
                            lerp(
                                palette.card,
                                palette.line,
                                0.30f
                            )
                        ) // section tint = card + line
                        .then(if (selected) Modifier.border(2.dp, palette.accent, chamfer7) else Modifier)
                        .drawBehind(remember<DrawScope.() -> Unit>(s, palette) { StripeDraw(s, palette) })
                        .focusFlash(flashKey.value == "h-$sid")
                        .padding(start = 4.dp, end = 4.dp).testTag("sechead"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The grip needs a positive id and a row that is not pending, which rules out
                    // the unsectioned group. secOps must be non-null whenever canOrder is true and
                    // s is non-null, because it is dereferenced with !!. Otherwise a 36dp spacer
                    // keeps the header text aligned.
                    if (s != null && canOrder && secOps!!.moveSections && sid != null && sid > 0 && !s["_pending"].truthy()) Box(
                        Modifier.width(36.dp).heightIn(min = 44.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Its key "s-$sid" is the one that the selected check compares against.
                        DragGrip(
                            host,
                            "s-$sid",
                            "Move Section ${s["name"]}",
                            palette.accent,
                            Modifier.size(18.dp)
                        )
                    } else Spacer(Modifier.width(36.dp))
                    // Done rows from layout.done that belong to this section are added to the
                    // header's rows. The collapse toggle is remembered on closed and secKey, so it
                    // is rebuilt each time the collapsed state changes.
                    SectionHeader(
                        s,
                        list + done,
                        sections,
                        secOps,
                        listMap,
                        closed,
                        if (s != null) PinRules.pin(pins, "section", s["id"]) else null,
                        remember(collapsed, closed, secKey, prefs, prefKey) {
                            CollapseToggle(closed, secKey, prefs, prefKey, collapsed)
                        }
                    )
                }
            }
            // In category mode only the unsectioned group is regrouped by category and flattened
            // back into one row list; sections keep their own order.
            val rows = if (cats && s == null) ShopRules.byCat(list).flatMap { it.second } else list
            // A collapsed section emits no item rows at all.
            if (!closed) rows.forEachIndexed { i, it ->
                if (cats && s == null) {
                    val c = ShopRules.catOf(it)
                    val prev = if (i > 0) ShopRules.catOf(rows[i - 1]) else null
                    // A category header appears only where a row's category differs from the
                    // previous row's. For categories A, A, B, headers go before rows 0 and 2; a
                    // null category gets no header.
                    if (c != null && c != prev) CatHead(c)
                }
                // A missing id becomes 0, which makes the row immovable and gives it the drag key
                // "i-0".
                val id = long_(it["id"]) ?: 0L
                val movable = canOrder && id > 0 && !it["_pending"].truthy()
                // Under a header, the first row gets 6dp of space. Without sections, the first row
                // gets none, and every later row gets Design.gap(4.dp).
                if (i > 0 || hasSections) Spacer(Modifier.height(if (i == 0) 6.dp else Design.gap(4.dp)))
                // The item row is a drag target keyed "i-$id". It gets an accent border only while
                // that key is being dragged, and it flashes when flashKey names it.
                Row(
                    (Modifier.slidePlacement().dragRow(host, "i-$id").dragLift(host, "i-$id", Design.shape(
                        chamfer7
                    )).fillMaxWidth().clip(Design.shape(chamfer7))
                        .background(palette.card))
                        .then(
                            if (host.dragging == "i-$id") Modifier.border(
                                2.dp, palette.accent, Design.shape(
                                    chamfer7
                                )
                            ) else Modifier
                        ).focusFlash(flashKey.value == "i-$id"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The 36dp grip column is kept whenever ordering is allowed, even for
                    // immovable rows, so that row contents stay aligned.
                    if (canOrder) Box(
                        Modifier.width(36.dp).heightIn(min = 44.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (movable) DragGrip(
                            host,
                            "i-$id",
                            "Move ${it["text"]}",
                            palette.muted,
                            Modifier.size(18.dp)
                        )
                    }
                    // Every item gets the swipe wrapper; swiping is disabled while
                    // any row is being dragged.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Arrow applies only to unchecked, non-counter, non-chore items. Delete
                        // needs write access, no shop mode, and an unchecked, non-counter item
                        // that is not an expired chore; a row that can't be deleted gets no tray.
                        // The action lambdas are remembered per item map.
                        SwipeDelete(
                            key = "item-${it["id"]}",
                            enabled = swipeOk(it) && host.dragging == null && canWrite && !shop && !it["checked"].truthy() && !it["counter"].truthy() && it["chore_status"] != "expired",
                            onTick = if (itemOps.swipe != null) remember(itemOps, it) { SwipeAction(itemOps, it) } else null,
                            nextDay = if (arrowOn && !it["checked"].truthy() && !it["counter"].truthy() && it["chore_id"] == null) remember(
                                itemOps,
                                it
                            ) { TomorrowAction(itemOps, it) } else null,
                            onDelete = remember(
                                itemOps,
                                it
                            ) { { itemOps.delete(it) } },
                        ) {
                            // The row body also receives the resolved id and the owning section,
                            // which is null for the unsectioned group.
                            ListScreenItemContent(it, listMap, itemOps, arrowOn, pickOf, toggle, nums, id, canEdit, canOrder, canWrite, chores, s, today)
                        }
                    } // Box(Modifier.weight(1f))
                }
            }
        }
    }
}
