package com.obbetro.app

import com.obbetro.app.ui.MainListRules
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.time.LocalDate

// Moves an item to the next day's section, creating that section first when the plan has no target.
// Without a list, item or target section the server's own nextday move is used instead. Either way a
// toast offers an undo that restores the saved order and deletes any section made for the move.
internal suspend fun MainActivity.listNextDay(
    d: Map<String, Any>?,
    i: Map<String, Any>,
    online: Boolean,
) {
    val listMap = o(d?.get("list"))
    val sid = long_(listMap?.get("id"))
    val iid = long_(i["id"])
    val items = jobjs(d?.get("items"))
    val sections = jobjs(d?.get("sections"))
    val today = s(d?.get("today"))
        ?: LocalDate.now().toString()
    // The plan is only worked out online with both ids known; otherwise target stays null and the
    // server's nextday move is used.
    val target = if (sid != null && iid != null && online) {
        MainListRules.nextDayPlan(items, sections, iid, today)
    } else {
        null
    }
    val created = if (target != null && target.targetId == null) {
        // Reached only when a plan exists, so sid is non-null here; the new section is made before
        // the order is sent so it can be placed in it.
        o(w("POST", "/api/lists/$sid/sections", J.obj("name" to target.newName, "date" to target.newDate))["section"])
    } else {
        null
    }
    // A target id missing from the loaded sections leaves section null, which also falls back to
    // the server move.
    val section = created ?: target?.targetId?.let { tid -> sections.firstOrNull { s -> long_(s["id"]) == tid } }
    val todayId = long_(section?.get("id"))
    if (sid == null || iid == null || section == null || todayId == null) {
        // offline or no target section: let the server move the item
        val undo = w("POST", "/api/items/${i["id"]}/nextday", J.obj())
        val day = s(undo["date"])?.let { MainListRules.fmtDay(it) }
            ?: "Tomorrow"
        val undoSnap = o(undo["undo"])
        // Undo needs both the snapshot and the list id, because restoring is a PUT to that list's
        // order.
        val undoAction: (suspend () -> Unit)? = if (undoSnap != null && sid != null) {
            suspend {
                w("PUT", "/api/lists/$sid/order", undoSnap)
                long_(undo["made_section"])?.let { w("DELETE", "/api/sections/$it") }
                Unit
            }
        } else {
            null
        }
        movedToast(sid, "Moved to $day", 10000L, undoAction)
        return
    }
    val order = MainListRules.nextDayOrder(items, sections, iid, todayId, long_(created?.get("id")))
    val undo = w("PUT", "/api/lists/$sid/order", order)
    uncollapse(listMap?.get("id"), todayId)
    val dest = section
    val note = "Moved to ${dest["name"]}" + (s(dest["date"])?.let { " · " + MainListRules.fmtDay(it) } ?: "")
    val undoSnap = o(undo["undo"])
    val undoAction: (suspend () -> Unit)? = if (undoSnap != null) {
        suspend {
            w("PUT", "/api/lists/$sid/order", undoSnap)
            // Only a section created above is deleted on undo.
            created?.get("id")?.let { w("DELETE", "/api/sections/$it") }
            Unit
        }
    } else {
        null
    }
    movedToast(sid, note, 10000L, undoAction)
}
