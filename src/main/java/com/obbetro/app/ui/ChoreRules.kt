package com.obbetro.app.ui

import com.obbetro.shared.long
import com.obbetro.shared.o
import com.obbetro.shared.truthy
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Chore-specific rules. Repeat/stage/format logic is shared with
 *  countdowns and lives in [RepeatRules]; this is only what a countdown
 *  could never do. */
object ChoreRules {

    /** Body for a new chore: the shared repeat body plus the section it
     *  is filed under. */
    fun newBody(
        title: String,
        type: String,
        days: Set<Int>,
        carry: Boolean,
        sectionId: Long? = null,
    ) = RepeatRules.newBody(title, type, days, carry).apply {
        // Set even when null, so the body always carries section_id, explicitly null when unfiled.
        this["section_id"] = sectionId
    }

    /** Whether the early-done button shows: only on active items that
     *  have a pending early cycle or a next date. */
    fun canDoneEarly(ch: Map<String, Any?>): Boolean = truthy(ch["active"]) &&
        (o(ch["early"]) != null || ch["next_date"] != null)

    /** Done's label: "Paid" when the list name holds a whole-word
     *  "bill" or "bills", any case. */
    fun earlyWord(listName: String?): String =
        if (Regex("\\bbills?\\b", RegexOption.IGNORE_CASE).containsMatchIn(listName ?: "")) "Paid" else "Done"

    /** The cycle an early press spends: the pending early date if there
     *  is one (flag true), else the next date (flag false). */
    fun earlyCall(ch: Map<String, Any?>): Pair<Boolean, String?> {
        // A pending early cycle wins over next_date when both exist; if it has no date, the result
        // is (true, null).
        val e = o(ch["early"])
        return if (e != null) true to e["date"]?.toString()
        else false to ch["next_date"]?.toString()
    }

    /**
     * Only exactly 1 is singular; 0 reads "0 Stars".
     */
    fun starsLabel(n: Long): String = if (n == 1L) "1 Star" else "$n Stars"

    /** Progress of [stars] toward the next reward's cost, 0..1; full when
     *  there is no cost or it isn't positive. */
    fun progress(stars: Long, next: Map<String, Any?>?): Float =
        long(next?.get("cost"))?.let {
            // A cost of zero or below would divide badly, so it reads as full. For example, 30
            // stars toward a cost of 40 gives 0.75, and 50 stars clamps to 1. A missing next or an
            // unreadable cost also gives 1.
            if (it <= 0) 1f else (stars.toFloat() / it).coerceIn(0f, 1f)
        } ?: 1f
}
