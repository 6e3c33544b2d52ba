/*
 * Turns search input and results into what the search screen shows: a short queue of recent
 * queries, result groups per list, and a one-line context per hit. None of these functions keep
 * state between calls. ctxLine chooses one of three layouts: page or folder tree hits, trip hits,
 * or plain items. Every layout joins its parts with " · ".
 */
package com.obbetro.app.ui

import com.obbetro.shared.WhenParser
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.s
import com.obbetro.shared.long_
import com.obbetro.shared.truthy
import java.util.TimeZone

/* Search rules: the recent queue, grouping of results, and the context line shown for a hit. */

object SearchRules {

    /**
     * Puts the trimmed query first, drops case-insensitive copies of it and keeps five; e.g.
     * "milk" with ["Milk","eggs"] gives ["milk","eggs"].
     */
    fun remember(recent: List<String>, q: String): List<String> {
        val t = q.trim()
        // Queries under two characters leave the queue unchanged.
        if (t.length < 2) return recent
        return (listOf(t) + recent.filter { !it.equals(t, true) }).take(5)
    }

    /**
     * Done items are hidden unless showDone is set; a group left with no items stays only if its
     * name matched.
     */
    fun groups(data: LMap?, showDone: Boolean): List<Pair<LMap, LLst>> =
        jobjs(data?.get("lists")).map { g -> g to jobjs(g["items"]).filter { showDone || !truthy(it["done"]) } }
            .filter { (g, items) -> items.isNotEmpty() || truthy(g["name_match"]) }

    fun ctxLine(r: LMap): String {
        val parts = mutableListOf<String>()
        val where = a(r["where"])?.map { it.toString() }.orEmpty()
        // Tree hits return early, so status, due date and note parts are never added for them.
        val inTree = r["page_id"] != null || r["folder_id"] != null
        if (inTree) {
            a(r["path"])?.map { it.toString() }?.takeIf { it.isNotEmpty() }
                ?.let { parts.add(it.joinToString(" › ")) }
            // An empty hit adds nothing.
            s(r["hit"])?.ifEmpty { null }?.let { parts.add((if (where.contains("notes")) "In notes: " else "") + it) }
            return parts.joinToString(" · ")
        }
        if (r["trip_id"] != null) {
            s(r["arrive"])?.let { parts.add(TravelCore.range(it, s(r["leave"]))) }
            when {
                where.contains("who") && s(r["hit"]) != null -> parts.add("Who Went: " + s(r["hit"]))
                where.contains("note") && s(r["note"]) != null -> parts.add("In notes: " + s(r["note"]))
                where.contains("trip") -> parts.add("In a flight or booking")
            }
            return parts.joinToString(" · ")
        }
        // Only the first truthy flag among counter, done and progress adds a status part.
        if (truthy(r["counter"])) parts.add("Count: " + CounterRules.fmt(long_(r["count"]) ?: 0))
        else if (truthy(r["done"])) parts.add(if (r["job_id"] != null) "Closed" else "Done")
        else if (truthy(r["progress"])) parts.add("In progress")
        // A plain due_date wins; otherwise due_at is parsed as ISO and turned into a date in the
        // device's time zone.
        val by = s(r["due_date"]) ?: s(r["due_at"])?.let { iso -> Offline.parseIsoMs(iso)?.let { ms -> WhenParser.localParts(TimeZone.getDefault().id, ms).date } }
        if (by != null) parts.add((if (r["job_id"] != null) "Finish by " else "Due ") + MainListRules.fmtDay(by))
        when {
            where.contains("note") && s(r["note"]) != null -> parts.add("In notes: " + s(r["note"]))
            where.contains("steps") && s(r["step"]) != null -> parts.add("In steps: " + s(r["step"]))
            where.contains("links") && s(r["link"]) != null -> parts.add("In link: " + s(r["link"]))
        }
        return parts.joinToString(" · ")
    }
}
