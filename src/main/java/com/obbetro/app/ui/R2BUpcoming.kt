package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/** Upcoming ("next up") repeating chores not yet live. */
object R2BUpcoming {
    const val HEAD = "Repeating · Next up"

    /** Active chores with no shown instance. */
    fun upcoming(chores: List<Json>, shown: List<Json>): List<Json> =
        chores.filter { c -> truthy(c["active"]) && shown.none { idEq(it["chore_id"], c["id"]) } }

    /** Done-it-early gate: writable, not an owner-child list, and the chore allows it. */
    fun canEarly(c: Json, canWrite: Boolean, list: Json?): Boolean =
        canWrite && !Reorder.ownerChild(list) && ChoreRules.canDoneEarly(c)

    /** "Not due yet." plus the next date when known. */
    fun notDueYet(c: Json): String {
        // Without a next_date only the short sentence is shown.
        val d = s(c["next_date"])
        return if (d != null) "Not due yet. It comes back on ${G04.fmtDay(d)}." else "Not due yet."
    }

    /** Paid-early tag: "<word> · May 9 · <who>". */
    fun paidTag(word: String, early: Json, who: String?): String {
        // With who null the trailing " · who" is left off.
        val day = RepeatRules.shortDay(early["date"].toString())
        return "$word · $day${if (who == null) "" else " · $who"}"
    }

    /** The non-persisted stand-in card before the real instance exists. */
    fun standIn(c: Json, listId: Any?): Json = J.obj(
        "id" to 0L,
        "text" to c["title"],
        "chore_id" to c["id"],
        "list_id" to listId,
        "section_id" to c["section_id"],
        "note" to c["note"],
        "estimate_min" to c["estimate_min"],
        "steps" to ((a(c["steps"])?.map { J.obj("text" to it, "done" to false)
        }?.toMutableList()) ?: mutableListOf()),
    )

    /** The subset of a merged edit that routes to the chore row; steps become plain text. */
    fun chorePatch(b: Json): Json = J.obj().apply {
        // The edit's "text" field becomes the chore's "title".
        if (b.containsKey("text")) put("title", b["text"])
        // Only keys present in the edit are copied, so absent fields leave the chore unchanged
        // while an explicit null is still written.
        for (k in listOf("repeat", "section_id", "note", "estimate_min")) if (b.containsKey(k)) put(k, b[k])
        // Step objects reduce to their "text", and plain values to their string form. Null entries
        // are dropped and a non-array value becomes an empty list. This reverses the objects that
        // standIn builds.
        if (b.containsKey("steps"))
            put("steps", (a(b["steps"]) ?: emptyList<Any?>()).mapNotNull {
                o(it)?.get("text") ?: it?.toString()
            }.toMutableList())
    }
}
