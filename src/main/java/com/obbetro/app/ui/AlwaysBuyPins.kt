package com.obbetro.app.ui

import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.truthy

/** Pure Always-Buy / pin helpers. */
object AlwaysBuyPins {

    /** Always iff the item's list is grocery. */
    fun always(list: Json?): Boolean = (list?.get("kind") as? String) == "grocery"

    /** Pin row for an item — direct kind=item ref_id, or parent chore for repeating
     *  items. */
    fun find(pins: List<Json>, i: Json): Json? =
        pins.firstOrNull {
            (it["kind"] == "item" && idEq(it["ref_id"], i["id"])) ||
                (i["chore_id"] != null && it["kind"] == "chore" && idEq(it["ref_id"], i["chore_id"]))
        }

    /** Ask "who's this for?" before pinning iff the list is yours AND
     *  shared (owner with >1 member). */
    fun askWho(list: Json?): Boolean {
        // A missing list or any role but owner never asks, even when the list has many members.
        if (list == null || list["role"] != "owner") return false
        // A missing or non-array members value counts as zero. An owner who is the only member is
        // never asked.
        return (a(list["members"])?.size ?: 0) > 1
    }

    /** Reminder-pill label. */
    fun label(always: Boolean, on: Boolean): String = ReminderPickers.pinLabel(always, on)

    /** Swipe undo/confirm messages. */
    fun onMsg(name: String, always: Boolean): String =
        if (always) "$name: Always Buy. It comes back after every shop."
        else "Pinned $name. It's at the top of home and this list."
    /**
     * Mirrors onMsg, so always picks the Always Buy wording and otherwise the plain pin wording.
     */
    fun offMsg(name: String, always: Boolean): String =
        if (always) "$name is no longer Always Buy" else "Unpinned $name"
    /** Caption for a pin that someone else keeps for everyone. */
    fun stillMsg(who: String): String = "Still pinned for everyone by $who"

    /** Undo a shared pin ONLY when you pinned it. */
    fun undoShared(cur: Json): Boolean = truthy(cur["shared"]) && truthy(cur["mine"])

    /** Pinned items at the top of each section group. Stable: sorts
     *  within each group by `pinOf != null` ascending, leaving ties in arrival order. */
    fun pinnedFirst(l: ListLayout, pinOf: (Json) -> Json?): ListLayout =
        l.copy(
            groups = l.groups.map { (head, items) ->
                head to items.sortedBy { if (pinOf(it) != null) 0 else 1 }
            },
        )
}
