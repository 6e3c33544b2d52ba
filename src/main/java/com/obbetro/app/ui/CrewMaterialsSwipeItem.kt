/*
 * Builds the text line for the material at idx and shows it in a swipe-to-delete card. The line
 * starts with quantity and unit. If paid_total is set, it then gives the paid total and the
 * per-unit price; otherwise it gives a times-unit-price form. A delivery part follows only when
 * delivery is positive. The delete handler is remembered per ctx, list, id and row.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.obbetro.shared.long_
import com.obbetro.shared.num
import com.obbetro.shared.s
import com.obbetro.shared.truthy

@Composable
internal fun CrewMaterialsSwipeItem(
    scope: LazyItemScope,
    idx: Int,
    items: List<Map<String, Any?>>,
    money: (Long) -> String,
    write: Boolean,
    ctx: Ctx,
    listId: Long,
    p: Palette,
    show: (CrewDlg) -> Unit,
) {
    // One line per material: quantity, unit price or paid total, plus any delivery.
    val mt = items[idx]
    val unit = CrewMath.perUnit(s(mt["unit"]))
    val lineStr = run {
        val txt = "${CrewMath.qtyNum(num(mt["qty"]) ?: 0.0)}${s(mt["unit"])?.let { " $it" } ?: ""}"
        val withPaid = if (truthy(mt["paid_total"]))
            "$txt, paid ${money(long_(mt["materials_cents"]) ?: 0L)} = ${money(long_(mt["unit_cents"]) ?: 0L)}${if (unit.isNotEmpty()) "/$unit" else " each"}"
        else "$txt × ${money(long_(mt["unit_cents"]) ?: 0L)}${if (unit.isNotEmpty()) "/$unit" else " each"}"
        withPaid + ((long_(mt["delivery_cents"]) ?: 0L).takeIf { it > 0 }?.let { " + ${money(it)} delivery" } ?: "")
    }
    // A missing id becomes 0, which turns swiping off and gives the tag crewmat-0.
    val batchId = long_(mt["id"]) ?: 0L
    val swipeTag = "crewmat-$batchId"
    SwipeDelete(
        key = swipeTag,
        enabled = write && batchId > 0,
        onDelete = remember(ctx, listId, batchId, mt) {
            CrewMaterialDelete(ctx, listId, batchId, mt)
        },
    ) {
        CrewMaterialCard(lineStr, mt, p, money, write, show).Render()
    }
}
