// Stand-in for the app's real backend, used for development and tests.
// The search, Bell notifications, list history and the list page's day roll-over keys.
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.truthy

fun Router.searchRoutes() {
    // Per list the caller sees (not archived): the items, binder folders and pages and vacation
    // trips whose words hold the query, each saying where it matched; a list whose name matches
    // comes even with no hits.
    get("/api/search") { r ->
        val s = r.store
        val q = (r.query["q"] ?: "").trim().lowercase()
        fun has(v: Any?) = q.isNotEmpty() && v != null && v.toString().lowercase().contains(q)
        val out = mutableListOf<Any?>()
        for (l in s.lists.all { !truthy(it["archived"]) && s.roleOf(it, r.me) != null }) {
            val lid = long_(l["id"])
            val hits = mutableListOf<Any?>()
            for (x in s.items.children("list_id", lid)) {
                val step = (a(x["steps"]) ?: mutableListOf()).mapNotNull { o(it) }.firstOrNull { has(it["text"]) }?.get("text")
                val link = (a(x["links"]) ?: mutableListOf()).map { o(it)?.get("url") ?: it }.firstOrNull { has(it) }
                val where = listOfNotNull("text".takeIf { has(x["text"]) }, "note".takeIf { has(x["note"]) },
                    "steps".takeIf { step != null }, "links".takeIf { link != null })
                if (where.isEmpty()) continue
                hits += J.obj("id" to x["id"], "text" to x["text"], "done" to truthy(x["checked"]), "note" to x["note"],
                    "due_date" to x["due_date"], "due_at" to x["due_at"], "counter" to x["counter"], "count" to x["count"],
                    "progress" to (x["status"] == "progress"), "where" to where.toMutableList<Any?>(), "step" to step, "link" to link)
            }
            val folders = s.folders.children("list_id", lid).associateBy { long_(it["id"]) }
            // Folder names from the top down to the folder [id].
            fun path(id: Any?): MutableList<Any?> {
                val names = mutableListOf<Any?>()
                var f = folders[long_(id)]
                while (f != null && names.size < folders.size) { names.add(0, f["name"]); f = folders[long_(f["parent_id"])] }
                return names
            }
            for (f in folders.values) if (has(f["name"]))
                hits += J.obj("id" to f["id"], "name" to f["name"], "folder_id" to f["id"], "path" to path(f["parent_id"]), "where" to mutableListOf<Any?>("name"))
            for (pg in s.pages.children("list_id", lid)) {
                val field = (a(pg["fields"]) ?: mutableListOf()).mapNotNull { o(it) }.firstOrNull { has(it["value"]) }
                val where = listOfNotNull("title".takeIf { has(pg["title"]) }, "fields".takeIf { field != null }, "notes".takeIf { has(pg["notes"]) })
                if (where.isEmpty()) continue
                hits += J.obj("id" to pg["id"], "name" to pg["title"], "page_id" to pg["id"], "folder_id" to pg["folder_id"],
                    "path" to path(pg["folder_id"]), "where" to where.toMutableList<Any?>(),
                    "hit" to (field?.let { "${it["name"]}: ${it["value"]}" } ?: pg["notes"].takeIf { "notes" in where }))
            }
            for (t in s.trips.children("list_id", lid)) {
                val who = (a(t["who"]) ?: mutableListOf()).filter { has(it) }
                val where = listOfNotNull("who".takeIf { who.isNotEmpty() }, "note".takeIf { has(t["notes"]) },
                    "trip".takeIf { has(t["legs"]?.let(J::str)) || has(t["bookings"]?.let(J::str)) })
                if (where.isEmpty() && !has(t["country"]) && !has(t["cities"])) continue
                hits += J.obj("id" to t["id"], "name" to listOfNotNull(t["country"], t["cities"]).joinToString(" · "), "trip_id" to t["id"],
                    "arrive" to t["arrive"], "leave" to t["leave"], "where" to where.toMutableList<Any?>(),
                    "hit" to who.joinToString(", ").ifEmpty { null }, "note" to t["notes"])
            }
            if (hits.isEmpty() && !has(l["name"])) continue
            out += J.obj("list" to s.summary(l, r.me, r), "items" to hits, "name_match" to has(l["name"]))
        }
        J.obj("lists" to out)
    }

    // A list's history by the hour, newest first: when each hour starts and how many changes
    // it kept (read a version back with snapshots/at?t=).
    get("/api/lists/{id}/snapshots") { r ->
        val s = r.store
        val l = r.list()
        val hours = s.versions.all { long_(it["list_id"]) == long_(l["id"]) }
            .groupBy { (long_(it["t"]) ?: 0L) / 3_600_000L * 3_600_000L }
        J.obj("list" to s.summary(l, r.me, r),
            "hours" to hours.entries.sortedByDescending { it.key }.map { J.obj("t" to it.key, "n" to it.value.size.toLong()) }.toMutableList())
    }
}

/**
 * The list page's `rollover`: the open tasks dated before today (by their own date or their
 * section's), with those days, unless they were left today; null when there are none.
 */
fun Store.rolloverOf(list: Row, user: Row): Row? {
    val today = today(user)
    if (list["_left"] == today.toString()) return null
    val days = items.children("list_id", long_(list["id"])) { !truthy(it["checked"]) && !snoozed(it) }
        .mapNotNull { x -> (dateOf(sections.live(x["section_id"])?.get("date")) ?: dateOf(x["due_date"]))?.takeIf { it < today } }
    if (days.isEmpty()) return null
    return J.obj("count" to days.size.toLong(), "days" to days.distinct().sorted().map { it.toString() }.toMutableList<Any?>())
}

/** With tidy on, the page's `tidy`: the past dated sections with nothing open, as a tidy folds them. */
fun Store.tidyOf(list: Row, user: Row): MutableList<Any?>? {
    if (!truthy(list["tidy"])) return null
    val today = today(user)
    return sections.children("list_id", long_(list["id"])) { dateOf(it["date"])?.let { d -> d < today } == true }
        .filter { sec -> items.all { long_(it["section_id"]) == long_(sec["id"]) && !truthy(it["checked"]) }.isEmpty() }
        .map { it["id"] }.toMutableList()
}
