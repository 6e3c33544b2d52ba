package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/** Pure rules for moving tasks to another list or section. */
object MoveRules {
    /**
     * Only exactly 1 takes the singular, so 0 reads "0 Tasks".
     */
    fun word(n: Int) = "$n Task" + (if (n == 1) "" else "s")
    fun title(n: Int) = "Move ${word(n)} to…"
    fun secTitle(n: Int) = "Move ${word(n)} to Section"
    const val SEC_HINT = "They go to the top of the section you tap, in the same order."
    const val NONE = "No other lists yet. Make one above."
    const val NO_MATCH = "No list matches that."
    fun moved(n: Long, to: String) = "Moved $n task" + (if (n == 1L) "" else "s") + " to $to"
    /** A search box is offered from the 8th target on. */
    fun search(targets: List<Map<String, Any?>>) = targets.size > 7
    /** The "New List" affordance: name + same type as the current list. */
    fun newList(name: String, from: Map<String, Any?>?): Map<String, Any?> {
        val g = J.obj(
            "name" to name,
            "kind" to (s(from?.get("kind")) ?: "todo"))
        // put returns the previous value (none on a fresh map), so the icon is copied as well
        o(from?.get("type"))?.get("id")?.let { g.put("type_id", it) }
            ?: from?.get("icon")?.let { g["icon"] = it }
        return g
    }
    /** Names the new list's type, falling back to the name of the list kind. */
    fun hint(from: Map<String, Any?>?): String {
        // The source's type name wins; otherwise the kind's label is used, and a missing kind
        // reads "To-do".
        val t = s(o(from?.get("type"))?.get("name"))
            ?: kindName(s(from?.get("kind")))
        return "New List type: $t, same as this one. Private to you."
    }
    /**
     * Any kind not named here, null included, gets the "To-do" label.
     */
    fun kindName(k: String?) = when (k) {
        "decision" -> "Decisions"
        "grocery" -> "Grocery"
        "chores" -> "Responsibilities"
        "crew" -> "Crew pay"
        "shifts" -> "Shifts"
        "binder" -> "Binder"
        "vacation" -> "Travelogue & Memories"
        else -> "To-do"
    }
    /** Shared = has more than one member. */
    fun shared(l: Map<String, Any?>): Boolean = (a(l["members"])?.size ?: 0) > 1
    /** How many of `ids` sit in each section id. */
    fun at(items: List<Map<String, Any?>>, ids: List<Long>): Map<Long, Int> =
        items.filter { (long_(it["id"]) ?: 0L) in ids }
            .groupingBy { long_(it["section_id"]) ?: 0L }
            .eachCount()
    /** Move targets: the source list and archived lists are never offered; pinned lists come first. */
    fun targets(lists: List<Map<String, Any?>>, fromId: Long?, pinned: Set<Long>): List<Map<String, Any?>> =
        lists.filterNot {
            // Also dropped are lists whose role is neither owner nor editor (a missing role
            // counts) and crew, shifts, binder, vacation and decision lists. The index tie-break
            // keeps the incoming order within the pinned and unpinned groups.
            idEq(it["id"], fromId) || truthy(it["archived"]) ||
                (it["role"] != "owner" && it["role"] != "editor") ||
                it["kind"] == "crew" || it["kind"] == "shifts" ||
                it["kind"] == "binder" || it["kind"] == "vacation" || it["kind"] == "decision"
        }.withIndex()
         .sortedWith(compareBy({ if ((long_(it.value["id"]) ?: -1L) in pinned) 0 else 1 }, { it.index }))
         .map { it.value }
    /**
     * The query is trimmed and matched as a case-insensitive substring. A blank query returns
     * every target unchanged.
     */
    fun filter(targets: List<Map<String, Any?>>, q: String): List<Map<String, Any?>> =
        q.trim().lowercase().let { n ->
            if (n.isEmpty()) targets else targets.filter { "${it["name"]}".lowercase().contains(n) }
        }
}
