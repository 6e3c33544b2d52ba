package com.obbetro.app.ui

import androidx.compose.runtime.mutableStateMapOf
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDateTime

/** Grouping rules for the planner: in-progress items, the expired
 *  "Missed" bucket and snooze tags. */
object PlannerGroupRules {
    /** Open/closed state of snooze groups, kept across recompositions. */
    val snzOpen = mutableStateMapOf<String, Boolean>()

    /** Whether the planner splits: not a manual list, not shopping and
     *  not a routine list. */
    fun progSplit(list: Map<String, Any?>?, sections: List<Map<String, Any?>>, shop: Boolean) =
        !ListRules.manual(list, sections) && !shop && !Reorder.routine(list)

    /** Unchecked items whose status is "progress". */
    fun prog(items: List<Map<String, Any?>>): List<Map<String, Any?>> =
        items.filter { !truthy(it["checked"]) && it["status"] == "progress" }

    /** The Missed bucket: expired instances, only on routine lists. */
    fun missed(
        list: Map<String, Any?>?, all: List<Map<String, Any?>>
    ): List<Map<String, Any?>> {
        // Lists that are not routines never get a Missed bucket, whatever their items'
        // chore_status.
        if (!Reorder.routine(list)) return emptyList()
        return all.filter { it["chore_status"] == "expired" }
    }

    /** Snooze pill tag; on shared lists the snoozer is named when known. */
    fun snoozeTag(i: Map<String, Any?>, shared: Boolean, now: LocalDateTime): String {
        // An unparsable timestamp, or one snoozeWhen cannot phrase, is shown raw. A missing one
        // leaves the text empty, so the tag is just the head.
        val bit = s(i["snoozed_until"])?.let {
            ReminderPickers.fromIso(it)?.let { u -> ReminderPickers.snoozeWhen(u, now) } ?: it
        } ?: ""
        val by = s(i["snoozed_by_name"])
        // The snoozer is named only on shared lists with a non-blank name. Otherwise the tag reads
        // "Back " plus the time.
        val head = if (shared && !by.isNullOrBlank())
            "Snoozed by $by Until " else "Back "
        return head + bit
    }
}
