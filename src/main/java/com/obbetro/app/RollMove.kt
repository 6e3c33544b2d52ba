package com.obbetro.app

import com.obbetro.app.ui.MainListRules
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.truthy

internal suspend fun MainActivity.rollMove(list: Map<String, Any?>?, date: String?) {
    val lid = list?.get("id").long_() ?: return
    val body = if (date != null) J.obj("action" to "move", "date" to date) else J.obj("action" to "move")
    val res = w("POST", "/api/lists/$lid/rollover", body) as Map<String, Any?>
    // A missing count reads as zero, so no toast or undo follows.
    val n = res["moved"].long_() ?: 0L
    if (n == 0L) { note("Already moved"); return }
    val section = res["section"].o()
    val secId = section?.get("id").long_()
    // Skipped when the response carries no section id.
    if (secId != null) uncollapse(list?.get("id"), secId)
    // Restore the order snapshot the roll-over returned; no undo when it sent none.
    val u = res["undo"].o()
    // The toast falls back to "Today" when the response names no section.
    movedToast(lid, "Moved ${MainListRules.plural(n.toInt(), "task")} to ${section?.get("name") ?: "Today"}", 6000L, if (u == null) null else suspend {
        // A tidy of this list that ran after the roll-over is rolled back first, so
        // restoring the pre-roll order doesn't clobber the tidied order.
        lastTidy?.let { (tidyLid, sections) ->
            if (tidyLid == lid) {
                w(
                    "POST", "/api/lists/$lid/tidy/undo",
                    J.obj("sections" to sections, "keep" to false),
                )
                // Cleared so a later undo doesn't roll back the same tidy again.
                lastTidy = null
            }
        }
        w("PUT", "/api/lists/$lid/order", u)
        // Drops the section only when the roll-over created it.
        if (res["created"].truthy()) section?.get("id")?.let { w("DELETE", "/api/sections/$it") }
    })
}
