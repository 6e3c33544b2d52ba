package com.obbetro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Row content for one item of a list section; the toggle action is remembered per toggle and item.
@Composable
internal fun ListScreenItemContent(
    item: LMap, listMap: LMap, ops: ItemOps,
    arrowOn: Boolean, pickOf: (LMap) -> Boolean?,
    toggle: (LMap) -> Unit, nums: Map<Long, Int>,
    iid: Long, canEdit: Boolean, canOrder: Boolean,
    canWrite: Boolean, chores: LLst, extras: LMap?,
    today: String,
) {
    // The toggle lambda is remembered, so the same instance is passed until toggle or item
    // changes. An iid missing from nums shows 0.
    ItemRow(
        item, listMap, ops, null, arrowOn,
        pickOf(item), remember(toggle, item) { { toggle(item) } }, nums[iid] ?: 0, canEdit, canOrder,
        canWrite, chores, extras, today,
    )
}
