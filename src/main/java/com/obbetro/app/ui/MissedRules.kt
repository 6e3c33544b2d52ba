package com.obbetro.app.ui

import com.obbetro.shared.WhenParser
import com.obbetro.shared.s

/** MISSED grouping/labels and reschedule-default math. */
object MissedRules {

    const val HINT = "Moved tasks can be ticked off as usual. Dismissed ones don't count for that day."

    /** Grouping key: the missed instance's own date, else the task's due date. */
    fun day(i: Map<String, Any?>): String =
        s(i["occurrence_date"]) ?: s(i["due_date"]) ?: ""

    /** Most recent day first. */
    fun byDay(rows: List<Map<String, Any?>>): List<Pair<String, List<Map<String, Any?>>>> =
        rows.groupBy { day(it) }.toSortedMap(compareByDescending { it }).map { it.key to it.value }

    fun line(n: Int): String = "MISSED ($n)"

    /** Result toast for the reschedule row actions. */
    fun msg(action: String, n: Int, first: String?, time: String? = null): String {
        val f = if (n == 1) (first ?: "1 task") else "$n tasks"
        val t = if (time.isNullOrBlank()) "" else " at " + WhenParser.fmtTime(time)
        return when (action) {
            "tomorrow" -> "Moved $f to tomorrow$t"
            "later" -> "Moved $f to later today$t"
            "today" -> "Added $f back to today"
            "done" -> "Marked $f done late"
            else -> "Dismissed $f"
        }
    }

    /** Reschedule default: an hour from now, rounded up to the half hour, or
     *  23:30 when that reaches midnight or it is already past 23:00. */
    fun defaultLater(nowH: Int, nowM: Int): String {
        // Adding 60 gives the hour ahead, and 29 more makes the floor to 30 round up. For example,
        // 10:01 gives 690, which is 11:30, and 10:00 gives 660, which is 11:00.
        val total = nowH * 60 + nowM + 89
        val t = (total / 30) * 30
        // A value of 1440 or more would wrap past midnight. For example, 22:31 gives 1440, which
        // becomes 23:30.
        return if (t >= 1440 || nowH >= 23) "23:30"
        else "%02d:%02d".format(t / 60, t % 60)
    }

    /** null = valid; else the error message. */
    fun laterError(time: String?, nowH: Int, nowM: Int): String? {
        if (time.isNullOrBlank()) return "Pick a Time."
        // This requires "H:M" with two numeric parts. Anything else throws.
        val (hh, mm) = time.split(":").map { it.toInt() }
        // A time equal to now is rejected as not later.
        return if (hh * 60 + mm <= nowH * 60 + nowM) "Pick a Time Later Today." else null
    }
}
