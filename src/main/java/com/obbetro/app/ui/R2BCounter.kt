package com.obbetro.app.ui

import com.obbetro.shared.a
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Pure counter helpers and the counter subtitle. */
object R2BCounter {

    /** "Counter" / "Counter · 54,000 of 100,000" + " · Last 9:40 AM · <who>".
     *  countAt is parsed as an Instant and labelled day-aware. Caller passes
     *  nowMs/zone/h24 so this is pure. Count via CounterRules.fmt. */
    fun sub(
        count: Long,
        goal: Long?,
        countAt: String?,
        who: String?,
        nowMs: Long,
        zone: ZoneId,
        h24: Boolean,
    ): String {
        // With no positive goal the count is left out and the subtitle is just "Counter".
        var s = if (goal != null && goal > 0) "${CounterRules.fmt(count)} of ${CounterRules.fmt(goal)}" else "Counter"
        // An unparseable countAt drops the whole "Last" suffix, so who is shown only alongside a
        // valid time.
        countAt?.let { t ->
            runCatching { Instant.parse(t) }.getOrNull()?.let { at ->
                s += " · Last ${day(at, nowMs, zone, h24)}${if (who == null) "" else " · $who"}"
            }
        }
        return s
    }

    /** Day-aware last-add label — "9:40 AM" (today), "May 9, 4:05 PM" (other day). */
    fun day(at: Instant, nowMs: Long, zone: ZoneId, h24: Boolean): String {
        val z = at.atZone(zone)
        // Both instants use the same zone, so "today" means the caller's calendar day rather than
        // UTC's.
        val today = Instant.ofEpochMilli(nowMs).atZone(zone)
        // Locale.US keeps the AM/PM marker and month names fixed whatever the device locale.
        val time = z.format(DateTimeFormatter.ofPattern(if (h24) "HH:mm" else "h:mm a", Locale.US))
        // The other-day form has no year, so a date from a past year reads like one from this
        // year.
        return if (z.toLocalDate() == today.toLocalDate()) time
        else "${z.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))}, $time"
    }

    /** Goal-met predicate — count >= goal (goal > 0). */
    fun met(count: Long, goal: Long?): Boolean =
        goal != null && goal > 0 && count >= goal

    /** The parsed `count_quick` array filtered to [CounterRules.STEPS].
     *  Absent or non-array → []. Order preserved. */
    fun quick(i: Json): List<Int> =
        (a(i["count_quick"])?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList())
            .filter { it in CounterRules.STEPS }

    /** Row-tap message. Signed: "+N"/"-N" then "→ $now". */
    fun tapMsg(text: String, did: Long, now: Long): String =
        "$text: ${if (did > 0) "+" else ""}$did → ${CounterRules.fmt(now)}"
}
