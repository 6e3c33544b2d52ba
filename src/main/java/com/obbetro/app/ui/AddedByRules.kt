package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.WhenParser
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.truthy
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * "Added by" byline rules. [addedWhen] takes an injectable [now] so it can be tested
 * without the real clock.
 */
object AddedByRules {
    /**
     * Indexed by dayOfWeek.value - 1, since Monday is 1.
     */
    private val WD = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
    private val WS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    /**
     * Indexed by monthValue - 1.
     */
    private val MO = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /**
     * Who to show for [i] (a task map) under [addedBy] and the caller's own [me] id. `null`
     * hides the byline: no `addedBy`, not shared, a pending row or a negative id, no creator,
     * or the creator is me. A hidden creator shows as a name-less "Someone".
     */
    fun who(i: Map<String, Any?>, addedBy: Map<String, Any?>?, me: Long?): Map<String, Any?>? {
        if (addedBy == null || !truthy(addedBy["shared"]) || truthy(i["_pending"])) return null
        // A missing id counts as 0, so it still shows. Only negative ids are hidden.
        val id = long_(i["id"]) ?: 0L
        if (id < 0) return null
        // Checked before the creator, so a hidden creator shows as "Someone" even when it is me or
        // created_by is absent.
        if (truthy(i["created_hidden"])) return J.obj("name" to "Someone", "full" to "Someone", "hidden" to true)
        val by = long_(i["created_by"]) ?: return null
        if (me != null && by == me) return null
        // Looked up by the creator id as a string key. Null when there is no entry.
        return o(o(addedBy["by"])?.get(by.toString()))
    }

    /** First letter of the trimmed [name], uppercased — the avatar bubble's initial. `?` if [name] is blank. */
    fun initial(name: String?): String {
        val t = name?.trim().orEmpty()
        // An empty or whitespace-only name gives "?".
        val c = t.firstOrNull() ?: return "?"
        return c.toString().uppercase()
    }

    /**
     * "when" tail for the "Added by" byline: today/yesterday with the time, the weekday within
     * a week, else the date (with the year when it differs from [now]'s). [iso] is an ISO-8601
     * timestamp, read as UTC when it carries no offset; empty when it can't be parsed.
     */
    fun addedWhen(iso: String?, now: LocalDateTime = LocalDateTime.now()): String {
        if (iso == null) return ""
        val s = iso.replace(' ', 'T').replace(Regex("([+-]\\d\\d)(\\d\\d)$"), "\$1:\$2")
        // Matches Z or a trailing ±hh:mm / ±hhmm. Without one, "Z" is appended so the time is read
        // as UTC.
        val hasOffset = Regex("[zZ]|[+-]\\d\\d:?\\d\\d$").containsMatchIn(s)
        val inst = runCatching { Instant.parse(if (hasOffset) s else s + "Z") }.getOrNull()
        val t = inst?.atZone(ZoneId.systemDefault())?.toLocalDateTime() ?: return ""
        // Counts calendar days, not 24-hour spans: 23:50 yesterday against 00:10 now gives 1. A
        // future time gives a negative count and falls to the date branches.
        val days = java.time.Duration.between(t.toLocalDate().atStartOfDay(), now.toLocalDate().atStartOfDay()).toDays()
        val tm = WhenParser.fmtTime("%02d:%02d".format(t.hour, t.minute))
        return when {
            days == 0L -> "today at $tm"
            days == 1L -> "yesterday at $tm"
            days in 2..6 -> "on ${WD[t.dayOfWeek.value - 1]} at $tm"
            // Past a week the time is dropped and only the date shows.
            t.year == now.year -> "on ${WS[t.dayOfWeek.value - 1]}, ${MO[t.monthValue - 1]} ${t.dayOfMonth}"
            else -> "on ${MO[t.monthValue - 1]} ${t.dayOfMonth}, ${t.year}"
        }
    }
}
