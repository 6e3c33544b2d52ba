package com.obbetro.app

import com.obbetro.app.ui.MainListRules
import com.obbetro.shared.J
import com.obbetro.shared.o
import com.obbetro.shared.s

internal suspend fun MainActivity.moveItemNextDay(it: Map<String, Any?>, listId: Long?) {
    var moved = w("POST", "/api/items/${it["id"]}/nextday",
        J.obj()) as Map<String, Any?>
    // Toast the move with an Undo that puts the list back in its previous order.
    val day = s(moved["date"])?.let { MainListRules.fmtDay(it) } ?: "Tomorrow"
    // A val copy, so the Undo lambda keeps this reply even though moved is a var.
    val r = moved
    val un = o(r["undo"])
    // Undo is offered only with undo data and a non-null listId.
    movedToast(listId, "Moved to $day", 10000L,
        if (un != null && listId != null) suspend { reorderList(listId, un, r) } else null)
}
