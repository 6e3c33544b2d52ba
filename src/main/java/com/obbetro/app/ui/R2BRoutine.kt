package com.obbetro.app.ui

import com.obbetro.shared.s
import com.obbetro.shared.truthy

/** View-time split of Routine — two groups, three cards. */
object R2BRoutine {
    data class Split(
        val todays: List<Json>,
        val later: List<Json>,
        val expired: List<Json>,
        val openCount: Int,
    )

    /** Splits items into today's, later and expired cards plus today's open count. */
    fun split(items: List<Json>, today: String): Split {
        fun due(i: Json) = i["due_date"]?.toString() ?: ""
        fun rep(i: Json) = i["chore_id"] != null
        fun exp(i: Json) = i["chore_status"] == "expired"
        /**
         * Non-repeating items always land here. Repeating ones stay only when due exactly today
         * and not expired.
         */
        val todays = items.filterNot { i ->
            (rep(i) && (due(i) != today || exp(i))) || (rep(i) && due(i) > today)
        }
        /**
         * Dates compare as strings, so they must share a sortable form such as yyyy-MM-dd. A
         * missing occurrence_date becomes "" and sorts before any day.
         */
        val later = items.filter { i ->
            if (!rep(i) || due(i) <= today) false
            else if (truthy(i["checked"])) (s(i["occurrence_date"]) ?: "") <= today
            else true
        }
        /**
         * A non-repeating expired item appears both here and in todays.
         */
        val expiredCards = items.filter { exp(it) }
        /**
         * Expired items never count as open.
         */
        val openCount = todays.count { !truthy(it["checked"]) && !exp(it) }
        return Split(todays, later, expiredCards, openCount)
    }

    /** Header for today's group with the open count. */
    fun head(open: Int) = "Today · $open to go"
}
