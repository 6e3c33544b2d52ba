package com.obbetro.app.ui

import java.time.LocalDate

/** The pure Memories rules.
 *
 *  Kind mapping: with a trip → "trip"; else the place contains "show" → "show";
 *  else "activity".
 *
 *  Highlight title: the trimmed caption if non-empty; else a non-blank stop
 *  name; else the trip name.
 *
 *  Sort: day (else createdAt, else "") descending.
 */
object MemRules {

    /**
     * The first of each pair is the key that pass compares, and the second is the display text.
     */
    val FILTERS = listOf("all" to "All", "trip" to "Trips", "activity" to "Activities",
                         "show" to "Shows", "star" to "Starred")

    val KINDS = listOf("Activity", "Trip", "Show")

    private val MON = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
                             "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    private val DOW = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    fun kindOf(m: RMemory): String = when {
        m.tripId != null -> "trip"
        // A trip id wins even when the place mentions "show". The match ignores case, so
        // "Showroom" also counts as a show.
        m.place.lowercase().contains("show") -> "show"
        else -> "activity"
    }

    /**
     * "star" checks only the flag, whatever the kind. A filter that is not a kind key matches
     * nothing.
     */
    fun pass(m: RMemory, filter: String): Boolean =
        filter == "all" || if (filter == "star") m.star else kindOf(m) == filter

    /** Soft-deleted out, day descending, createdAt when there is no day. */
    fun sorted(all: List<RMemory>): List<RMemory> =
        all.filter { it.deletedAt.isNullOrEmpty() }
            .sortedByDescending { it.day ?: it.createdAt ?: "" }

    fun shown(all: List<RMemory>, filter: String): List<RMemory> =
        sorted(all).filter { pass(it, filter) }

    fun count(n: Int): String = if (n == 1) "1 memory" else "$n memories"

    /** "Mon Jan 1", with ", year" when not this year; "" when missing or unparsable. */
    fun dayLabel(day: String?, thisYear: Int = LocalDate.now().year): String {
        if (day == null) return ""
        // A malformed day yields "" instead of throwing.
        val dt = runCatching { LocalDate.parse(day) }.getOrNull() ?: return ""
        // DayOfWeek.value runs 1 for Monday to 7 for Sunday, and monthValue runs 1 to 12, so both
        // subtract one to index DOW and MON. For example, 2024-01-01 gives "Mon Jan 1".
        val d = "${DOW[dt.dayOfWeek.value - 1]} ${MON[dt.monthValue - 1]} ${dt.dayOfMonth}"
        return if (dt.year != thisYear) "$d, ${dt.year}" else d
    }

    /** Sub line: place (else trip name) · day label. */
    fun caption(m: RMemory, tripName: String?, thisYear: Int = LocalDate.now().year): String =
        listOf(m.place.ifEmpty { tripName ?: "" }, dayLabel(m.day, thisYear))
            .filter { it.isNotEmpty() }.joinToString(" · ")

    /** Add-flow kind derivation, from the actual attachment. */
    fun kindLabel(m: RMemory?): String = when {
        // With no memory yet, the add flow starts on Activity.
        m == null -> "Activity"
        m.tripId != null -> "Trip"
        kindOf(m) == "show" -> "Show"
        else -> "Activity"
    }

    /** The place the add flow stores: what was typed, else "Show" under the Show
     *  cycle, else "". */
    fun placeFor(typed: String, kind: String): String =
        typed.trim().ifEmpty { if (kind == "Show") "Show" else "" }

    /** The card headline: caption, else stop name, else trip name. */
    fun highlightTitle(caption: String, stopName: String?, tripName: String): String =
        caption.trim()
            .ifEmpty { if (!stopName.isNullOrBlank()) stopName else tripName }
}
