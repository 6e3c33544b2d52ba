// Stand-in for the app's real backend, used for development and tests.
// Items and sections: create/patch/delete/restore, bulk delete and undate, move and copy, counters,
// snooze, dates (tomorrow, next day, extend), stars, clear-checked, ordering (PUT …/order and
// move-section, applied with the client's own Offline.applyOrderLocal / moveSectionLocal),
// sections with undo, roll-over and tidy, and plan together's slots (claim, accept, remove).
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val ITEM_DEFAULTS: Map<String, Any?> = J.obj(
    "text" to "", "qty" to null, "unit" to null, "category" to null, "note" to null, "checked" to false,
    "checked_by" to null, "checked_at" to null, "position" to 0L, "due_at" to null, "due_date" to null,
    "remind_min" to null, "nudge_at" to null, "chore_id" to null, "occurrence_date" to null, "chore_status" to null,
    "carried" to false, "links" to mutableListOf<Any?>(), "copied_from" to null, "section_id" to null,
    "estimate_min" to null, "status" to null, "start_date" to null, "target_date" to null, "counter" to false,
    "count" to 0L, "count_goal" to null, "count_quick" to mutableListOf<Any?>(), "count_at" to null, "count_by" to null,
    "steps" to mutableListOf<Any?>(), "star" to false, "snoozed_until" to null, "snoozed_by" to null,
    "snooze_back" to null, "assigned_to" to null,
)

/** Fields a create or patch may set besides the ones Offline.applyItemPatch handles. */
private val MORE_FIELDS = listOf("remind_min", "assigned_to", "star", "nudge_at")
private val CREATE_FIELDS = Offline.ITEM_FIELDS.filter { it != "position" && it != "checked" } + MORE_FIELDS

/** Steps with ids (kept when positive, new ones numbered after the highest) and positions 1..n. */
fun stepsOf(v: Any?, unused: Long = 0L, done: Boolean? = null): MutableList<Any?> {
    val rows = (a(v) ?: return mutableListOf()).mapNotNull { o(it) }
    var next = (rows.mapNotNull { long_(it["id"])?.takeIf { id -> id > 0 } }.maxOrNull() ?: 0L) + 1
    return rows.mapIndexed { i, st ->
        J.obj("id" to (long_(st["id"])?.takeIf { it > 0 } ?: next++), "text" to (s(st["text"]) ?: "").trim(),
            "done" to (done ?: truthy(st["done"])), "position" to i + 1L)
    }.toMutableList()
}

/** Renumbers a list's items 1..n in [order]. */
private fun renumber(order: List<Row>) = order.forEachIndexed { i, r -> r["position"] = i + 1L }

/** A section of [list], or null when [v] names none of its live sections. */
fun Store.sectionIn(list: Row, v: Any?): Long? =
    long_(v)?.takeIf { sid -> sections.live(sid)?.let { long_(it["list_id"]) == long_(list["id"]) } == true }

/** Adds an item to [list] before its first checked row (as the client shows it offline). */
fun Store.addItem(list: Row, uid: Long?, clientId: String?, fields: Map<String, Any?>): Row {
    val lid = long_(list["id"])!!
    val row = items.create(uid, clientId, LinkedHashMap(ITEM_DEFAULTS).apply { putAll(fields); put("list_id", lid) })
    if (!items.lastCreated) return row
    placeBeforeChecked(lid, row)
    return row
}

private fun Store.placeBeforeChecked(lid: Long, row: Row) {
    val rest = items.children("list_id", lid).filter { it !== row }.toMutableList()
    val at = rest.indexOfFirst { truthy(it["checked"]) }
    if (at < 0) rest.add(row) else rest.add(at, row)
    renumber(rest)
}

/** Undo payload of PUT …/order: the current order of sections and items, with their dates. */
fun Store.orderUndo(lid: Long): Row = J.obj(
    "sections" to sections.children("list_id", lid).map { it["id"] }.toMutableList(),
    "items" to items.children("list_id", lid).map {
        J.obj("id" to it["id"], "section_id" to it["section_id"], "due_date" to it["due_date"], "due_at" to it["due_at"])
    }.toMutableList(),
    "restore" to true,
)

/** The list as a page of live stored rows, for the Offline order helpers to work on in place. */
private fun Store.orderDoc(list: Row): Row {
    val lid = long_(list["id"])!!
    return J.obj("list" to list, "items" to items.children("list_id", lid).toMutableList<Any?>(),
        "sections" to sections.children("list_id", lid).toMutableList<Any?>())
}

private fun Store.saveSectionOrder(d: Row) = a(d["sections"])?.forEachIndexed { i, x -> o(x)!!["position"] = i + 1L }

/** The item's due_at moved to [d], same local time. */
private fun Store.shiftAt(item: Row, d: LocalDate, user: Row) {
    val ms = Offline.parseIsoMs(s(item["due_at"])) ?: return
    val z = java.time.Instant.ofEpochMilli(ms).atZone(zone(user))
    item["due_at"] = Offline.iso(ZonedDateTime.of(d, z.toLocalTime(), z.zone).toInstant().toEpochMilli())
}

private fun dayName(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US))

/** A dated section for [d], made (placed among the dated ones) when the list has none. */
private fun Store.dayGroup(list: Row, d: LocalDate, uid: Long, name: String? = null): Pair<Row, Boolean> {
    val lid = long_(list["id"])!!
    val all = sections.children("list_id", lid)
    all.firstOrNull { it["date"] == d.toString() }?.let { return it to false }
    val sec = sections.create(uid, null, J.obj("list_id" to lid, "name" to (name ?: dayName(d)), "date" to d.toString()))
    val before = all.count { dateOf(it["date"])?.let { x -> x < d } == true }
    val order = all.toMutableList().apply { add(before, sec) }
    order.forEachIndexed { i, x -> x["position"] = i + 1L }
    return sec to true
}

private fun Store.pubItem(it: Row): Row = Store.pub(it)!!

/** The people on an item: `{user_id, state}`, state "pending" while someone asked is yet to accept. */
private fun slotsOf(item: Row): MutableList<Any?> = a(item["slots"]) ?: mutableListOf<Any?>().also { item["slots"] = it }

/** `assigned_to` set on an item puts that person on it: straight away for oneself, else asked (pending). */
private fun Store.assign(item: Row, list: Row, who: Any?, by: Long) {
    val uid = long_(who) ?: return
    if (users.live(uid)?.let { roleOf(list, it) } == null) fail(400, "They aren't on this list")
    if (slotsOf(item).none { long_(o(it)?.get("user_id")) == uid })
        slotsOf(item) += J.obj("user_id" to uid, "state" to if (uid == by) "in" else "pending", "by" to by)
}

private fun Req.ids(): List<Long> = (a(body["ids"]) ?: fail(400, "ids needed")).mapNotNull { long_(it) }

fun Router.itemRoutes() {
    choreRoutes()
    post("/api/lists/{id}/items") { r ->
        val s = r.store
        val l = r.list(write = true)
        val text = (s(r.body["text"]) ?: "").trim().ifEmpty { fail(400, "Type something to add") }
        val f = J.obj()
        for (k in CREATE_FIELDS) if (r.body.containsKey(k)) f[k] = J.clone(r.body[k])
        f["text"] = text
        // A line routed to a day the list has no section for (section_date / section_name) gets that day's section.
        f["section_id"] = s.sectionIn(l, r.body["section_id"])
            ?: dateOf(r.body["section_date"])?.let { day -> s.dayGroup(l, day, r.uid, r.str("section_name")).first["id"] }
        f["steps"] = stepsOf(r.body["steps"])
        f["counter"] = truthy(r.body["counter"])
        f["star"] = truthy(r.body["star"])
        val it = s.addItem(l, r.uid, r.str("client_id"), f)
        if (s.items.lastCreated) s.assign(it, l, f["assigned_to"], r.uid)
        if (s.items.lastCreated && r.body["repeat"] != null) s.setRepeat(it, l, r.body["repeat"], r.uid, r.me)
        s.listChange(long_(l["id"])!!, "item.created", J.obj("id" to it["id"]))
        J.obj("item" to s.pubItem(it))
    }
    patch("/api/items/{id}") { r ->
        val s = r.store
        val (it, l) = r.item()
        val b = LinkedHashMap(r.body)
        // client_ts is a last-writer-wins hint, kept per field: an older write loses to a newer one.
        val ts = long_(b["client_ts"])?.takeIf { t -> t > 0 }
        val stamps = o(it["_fts"]) ?: J.obj().also { m -> it["_fts"] = m }
        if (ts != null) for (k in b.keys.toList()) {
            if (k == "client_ts" || k == "snooze_seen") continue
            if ((long_(stamps[k]) ?: 0L) > ts) b.remove(k) else stamps[k] = ts
        }
        if (b.containsKey("text") && (s(b["text"]) ?: "").isBlank()) fail(400, "An item needs some text")
        if (b.containsKey("section_id")) b["section_id"] = s.sectionIn(l, b["section_id"])
            .also { sid -> if (sid != long_(it["section_id"])) s.learn(l, it["text"], sid) }
        if (b.containsKey("steps")) b["steps"] = stepsOf(b["steps"])
        Offline.applyItemPatch(it, b, r.uid)
        it.remove("_pending"); it.remove("_pendingTs")
        for (k in MORE_FIELDS) if (b.containsKey(k)) it[k] = J.clone(b[k])
        s.assign(it, l, b["assigned_to"], r.uid)
        if (b.containsKey("repeat")) s.setRepeat(it, l, b["repeat"], r.uid, r.me)
        // Done unpins a plain to-do (not a repeat, not an Always Buy on a grocery list).
        if (b["checked"] == true && it["chore_id"] == null && l["kind"] != "grocery")
            s.pins.all { p -> p["kind"] == "item" && long_(p["ref_id"]) == long_(it["id"]) && !truthy(p["always"]) }.forEach { p -> s.pins.delete(p, r.uid) }
        it["updated_at"] = s.isoNow()
        s.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to it["id"]))
        J.obj("item" to s.pubItem(it))
    }
    delete("/api/items/{id}") { r ->
        val (it, l) = r.item()
        r.store.items.delete(it, r.uid)
        r.store.listChange(long_(l["id"])!!, "item.deleted", J.obj("id" to it["id"]))
        J.obj("ok" to true, "undo" to J.obj("ids" to mutableListOf<Any?>(it["id"])))
    }
    post("/api/items/restore") { r ->
        val s = r.store
        val back = ArrayList<Row>()
        for (id in r.ids()) {
            val it = s.items.any(id) ?: continue
            val l = s.lists.live(it["list_id"]) ?: continue
            if (s.roleOf(l, r.me).let { role -> role == null || role == "viewer" }) continue
            if (it["deleted_at"] != null) s.items.restore(it)
            back += it
            s.listChange(long_(l["id"])!!, "item.restored", J.obj("id" to id))
        }
        J.obj("ok" to true, "items" to back.map { s.pubItem(it) }.toMutableList())
    }
    post("/api/items/bulk-delete") { r ->
        val s = r.store
        val gone = ArrayList<Long>()
        var skipped = 0L
        for (id in r.ids()) {
            val it = s.items.live(id)
            val l = it?.let { x -> s.lists.live(x["list_id"]) }
            // Repeat rows survive a bulk delete, as the client shows it offline.
            if (it == null || l == null || s.roleOf(l, r.me).let { role -> role == null || role == "viewer" } || truthy(it["chore_id"])) {
                skipped++; continue
            }
            s.items.delete(it, r.uid)
            gone += id
            s.listChange(long_(l["id"])!!, "item.deleted", J.obj("id" to id))
        }
        J.obj("ok" to true, "deleted" to gone.size.toLong(), "skipped" to skipped, "undo" to J.obj("ids" to gone.toMutableList<Any?>()))
    }
    post("/api/items/bulk-date") { r ->
        val s = r.store
        val day = dateOf(r.body["due_date"])
        val undo = mutableListOf<Any?>()
        for (id in r.ids()) {
            val it = s.items.live(id) ?: continue
            val l = s.lists.live(it["list_id"]) ?: continue
            if (s.roleOf(l, r.me).let { role -> role == null || role == "viewer" } || truthy(it["chore_id"])) continue
            undo += J.obj("id" to id, "due_date" to it["due_date"], "due_at" to it["due_at"])
            it["due_date"] = day?.toString()
            if (day == null) it["due_at"] = null else s.shiftAt(it, day, r.me)
            s.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to id))
        }
        J.obj("ok" to true, "changed" to undo.size.toLong(), "undo" to J.obj("items" to undo))
    }
    post("/api/items/bulk-date/undo") { r ->
        val s = r.store
        val rec = o(r.body["undo"]) ?: fail(400, "Nothing to undo")
        for (row in (a(rec["items"]) ?: mutableListOf()).mapNotNull { o(it) }) {
            val it = s.items.live(row["id"]) ?: continue
            val l = s.lists.live(it["list_id"]) ?: continue
            if (s.roleOf(l, r.me).let { role -> role == null || role == "viewer" }) continue
            it["due_date"] = row["due_date"]; it["due_at"] = row["due_at"]
            s.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to it["id"]))
        }
        J.obj("ok" to true)
    }
    post("/api/items/move") { r ->
        val s = r.store
        val dest = s.lists.live(r.body["list_id"])?.takeIf { s.roleOf(it, r.me).let { role -> role != null && role != "viewer" } }
            ?: fail(404, "List not found")
        val did = long_(dest["id"])!!
        val undo = mutableListOf<Any?>()
        for (id in r.ids()) {
            val it = s.items.live(id) ?: continue
            val from = s.lists.live(it["list_id"]) ?: continue
            if (s.roleOf(from, r.me).let { role -> role == null || role == "viewer" } || truthy(it["chore_id"])) continue
            if (long_(from["id"]) == did) continue
            undo += J.obj("id" to id, "list_id" to from["id"], "section_id" to it["section_id"], "position" to it["position"])
            it["list_id"] = did
            it["section_id"] = s.sectionIn(dest, r.body["section_id"])
            s.placeBeforeChecked(did, it)
            s.listChange(long_(from["id"])!!, "item.moved", J.obj("id" to id))
        }
        if (undo.isNotEmpty()) s.listChange(did, "item.moved")
        J.obj("ok" to true, "list" to J.obj("id" to did, "name" to dest["name"]), "moved" to undo.size.toLong(),
            "undo" to J.obj("items" to undo))
    }
    post("/api/items/move/undo") { r ->
        val s = r.store
        val touched = HashSet<Long>()
        for (row in (a(r.body["items"]) ?: mutableListOf()).mapNotNull { o(it) }) {
            val it = s.items.live(row["id"]) ?: continue
            val back = s.lists.live(row["list_id"]) ?: continue
            if (s.roleOf(back, r.me).let { role -> role == null || role == "viewer" }) continue
            touched += long_(it["list_id"])!!; touched += long_(back["id"])!!
            it["list_id"] = back["id"]; it["section_id"] = s.sectionIn(back, row["section_id"])
            it["position"] = (long_(row["position"]) ?: 0L) - 0.5
        }
        for (lid in touched) { renumber(s.items.children("list_id", lid)); s.listChange(lid, "item.moved") }
        J.obj("ok" to true)
    }
    post("/api/items/{id}/copy") { r ->
        val s = r.store
        val (src, _) = r.item(write = false)
        val out = mutableListOf<Any?>()
        for (lid in (a(r.body["list_ids"]) ?: fail(400, "Pick a list")).mapNotNull { long_(it) }) {
            val l = s.lists.live(lid)?.takeIf { s.roleOf(it, r.me).let { role -> role != null && role != "viewer" } } ?: continue
            val f = J.obj()
            for (k in listOf("text", "qty", "unit", "category", "note", "due_date", "due_at", "estimate_min", "links", "counter", "count_goal", "count_quick"))
                f[k] = J.clone(src[k])
            f["steps"] = stepsOf(src["steps"], done = false)
            f["copied_from"] = src["id"]
            val it = s.addItem(l, r.uid, null, f)
            s.listChange(lid, "item.created", J.obj("id" to it["id"]))
            out += s.pubItem(it)
        }
        J.obj("ok" to true, "items" to out)
    }
    post("/api/items/{id}/count") { r ->
        val s = r.store
        val (it, l) = r.item()
        val old = long_(it["count"]) ?: 0L
        Offline.applyCount(it, r.body)
        val now = long_(it["count"]) ?: 0L
        if (now == old) return@post J.obj("ok" to true, "item" to s.pubItem(it), "entry" to null, "noop" to true)
        it["count_at"] = s.isoNow(); it["count_by"] = r.uid
        val e = s.entries.create(r.uid, null, J.obj("item_id" to it["id"], "delta" to now - old, "old_count" to old, "new_count" to now))
        s.listChange(long_(l["id"])!!, "item.counted", J.obj("id" to it["id"]))
        J.obj("ok" to true, "item" to s.pubItem(it), "entry" to Store.pub(e), "noop" to false)
    }
    post("/api/items/{id}/snooze") { r ->
        val s = r.store
        val (it, l) = r.item()
        val until = long_(r.body["minutes"])?.let { s.now() + it * 60_000 } ?: Offline.parseIsoMs(r.str("until"))
            ?: fail(400, "Pick when to remind you")
        if (until <= s.now()) fail(400, "Pick a time in the future")
        Offline.applyItemPatch(it, J.obj("snoozed_until" to Offline.iso(until)), r.uid)
        it.remove("_pending"); it.remove("_pendingTs")
        s.listChange(long_(l["id"])!!, "item.snoozed", J.obj("id" to it["id"]))
        J.obj("ok" to true, "item" to s.pubItem(it))
    }
    post("/api/items/{id}/tomorrow") { r ->
        val s = r.store
        val (it, l) = r.item()
        val d = s.today(r.me).plusDays(1)
        it["due_date"] = d.toString()
        s.shiftAt(it, d, r.me)
        s.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to it["id"]))
        J.obj("ok" to true, "item" to s.pubItem(it))
    }
    post("/api/items/{id}/nextday") { r ->
        val s = r.store
        val (it, l) = r.item()
        val lid = long_(l["id"])!!
        val undo = s.orderUndo(lid)
        val today = s.today(r.me)
        val d = maxOf((dateOf(it["due_date"]) ?: today).plusDays(1), today)
        var made: Long? = null
        // A list that groups by day gets the item into that day's section.
        if (s.sections.children("list_id", lid).any { x -> x["date"] != null }) {
            val (sec, created) = s.dayGroup(l, d, r.uid)
            if (created) made = long_(sec["id"])
            it["section_id"] = sec["id"]
        }
        it["due_date"] = d.toString()
        s.shiftAt(it, d, r.me)
        s.listChange(lid, "item.updated", J.obj("id" to it["id"]))
        J.obj("ok" to true, "date" to d.toString(), "undo" to undo, "made_section" to made, "item" to s.pubItem(it))
    }
    post("/api/items/{id}/extend") { r ->
        val s = r.store
        val (it, l) = r.item()
        val days = long_(r.body["days"]) ?: 1L
        val from = dateOf(it["target_date"]) ?: dateOf(it["due_date"]) ?: s.today(r.me)
        it["target_date"] = from.plusDays(days).toString()
        s.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to it["id"]))
        J.obj("ok" to true, "item" to s.pubItem(it))
    }
    put("/api/items/{id}/star") { r ->
        val (it, l) = r.item()
        it["star"] = truthy(r.body["on"])
        r.store.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to it["id"]))
        J.obj("ok" to true, "item" to r.store.pubItem(it))
    }
    // Plan together: take an open spot, accept being asked, or come off the item.
    post("/api/items/{id}/claim") { r ->
        val (it, l) = r.item()
        val slots = slotsOf(it)
        val mine = slots.mapNotNull { o(it) }.firstOrNull { long_(it["user_id"]) == r.uid }
        if (mine != null) mine["state"] = "in"
        else if (slots.size >= (long_(it["need"]) ?: 1L)) fail(409, "Nobody else is needed")
        else slots += J.obj("user_id" to r.uid, "state" to "in", "by" to r.uid)
        r.store.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to it["id"]))
        J.obj("ok" to true, "item" to r.store.pubItem(it))
    }
    post("/api/items/{id}/accept") { r ->
        val (it, l) = r.item()
        val mine = slotsOf(it).mapNotNull { o(it) }.firstOrNull { long_(it["user_id"]) == r.uid && it["state"] == "pending" }
            ?: fail(404, "Nobody asked you")
        mine["state"] = "in"
        r.store.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to it["id"]))
        J.obj("ok" to true, "item" to r.store.pubItem(it))
    }
    delete("/api/items/{id}/slots/{uid}") { r ->
        val (it, l) = r.item()
        if (!slotsOf(it).removeAll { s -> long_(o(s)?.get("user_id")) == r.id("uid") }) fail(404, "They aren't on it")
        if (long_(it["assigned_to"]) == r.id("uid")) it["assigned_to"] = null
        r.store.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to it["id"]))
        J.obj("ok" to true, "item" to r.store.pubItem(it))
    }

    post("/api/lists/{id}/clear-checked") { r ->
        val s = r.store
        val l = r.list(write = true)
        val lid = long_(l["id"])!!
        val sid = long_(r.body["section_id"])
        val gone = s.items.all {
            long_(it["list_id"]) == lid && truthy(it["checked"]) && !truthy(it["chore_id"]) && (sid == null || long_(it["section_id"]) == sid)
        }
        gone.forEach { s.items.delete(it, r.uid) }
        if (gone.isNotEmpty()) s.listChange(lid, "items.cleared")
        J.obj("ok" to true, "undo" to J.obj("ids" to gone.map { it["id"] }.toMutableList()))
    }
    put("/api/lists/{id}/order") { r ->
        val s = r.store
        val l = r.list(write = true)
        val lid = long_(l["id"])!!
        val undo = s.orderUndo(lid)
        val secs = s.sections.children("list_id", lid).mapNotNull { long_(it["id"]) }.toSet()
        val body = LinkedHashMap(r.body)
        a(body["items"])?.let { rows ->
            body["items"] = rows.mapNotNull { o(it) }.map { p ->
                LinkedHashMap(p).apply { if (long_(this["section_id"]) !in secs) this["section_id"] = null }
            }.toMutableList()
        }
        val d = s.orderDoc(l)
        Offline.applyOrderLocal(d, body)
        if (truthy(body["restore"])) for (p in (a(body["items"]) ?: mutableListOf()).mapNotNull { o(it) }) {
            if (p.containsKey("due_at")) s.items.live(p["id"])?.takeIf { long_(it["list_id"]) == lid }?.set("due_at", p["due_at"])
        }
        s.saveSectionOrder(d)
        s.listChange(lid, "list.ordered")
        J.obj("ok" to true, "undo" to undo)
    }
    post("/api/lists/{id}/move-section") { r ->
        val s = r.store
        val l = r.list(write = true)
        val lid = long_(l["id"])!!
        val undo = s.orderUndo(lid)
        val ids = r.ids().toSet()
        val target = long_(r.body["section_id"])?.takeIf { it != 0L }
        if (target != null && s.sectionIn(l, target) == null) fail(404, "Section not found")
        val moved = s.items.all { long_(it["list_id"]) == lid && long_(it["id"]) in ids && !truthy(it["checked"]) }.size
        Offline.moveSectionLocal(s.orderDoc(l), r.body)
        if (moved > 0) s.listChange(lid, "list.ordered")
        J.obj("ok" to true, "moved" to moved.toLong(), "undo" to undo)
    }

    post("/api/lists/{id}/sections") { r ->
        val s = r.store
        val l = r.list(write = true)
        val lid = long_(l["id"])!!
        val name = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Name the section") }
        val date = r.body["date"]?.takeIf { truthy(it) }?.let { dateOf(it)?.toString() ?: fail(400, "That date doesn't look right") }
        val sec = s.sections.create(r.uid, r.str("client_id"), J.obj("list_id" to lid, "name" to name, "date" to date))
        if (s.sections.lastCreated) {
            sec["position"] = (s.sections.children("list_id", lid).filter { it !== sec }.mapNotNull { (it["position"] as? Number)?.toLong() }.maxOrNull() ?: 0L) + 1
            l["manual"] = true
            s.listChange(lid, "section.created", J.obj("id" to sec["id"]))
        }
        J.obj("section" to Store.pub(sec))
    }
    patch("/api/sections/{id}") { r ->
        val s = r.store
        val sec = s.sections.live(r.id()) ?: fail(404, "Section not found")
        r.params["lid"] = sec["list_id"].toString()
        val l = r.list("lid", write = true)
        if (r.body.containsKey("name")) r.body["name"] = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Name the section") }
        if (r.body.containsKey("date")) r.body["date"] = r.body["date"]?.takeIf { truthy(it) }?.let { dateOf(it)?.toString() ?: fail(400, "That date doesn't look right") }
        s.sections.patch(sec, r.body, listOf("name", "date"))
        s.listChange(long_(l["id"])!!, "section.updated", J.obj("id" to sec["id"]))
        J.obj("section" to Store.pub(sec))
    }
    delete("/api/sections/{id}") { r ->
        val s = r.store
        val sec = s.sections.live(r.id()) ?: fail(404, "Section not found")
        r.params["lid"] = sec["list_id"].toString()
        val l = r.list("lid", write = true)
        val lid = long_(l["id"])!!
        val undo = s.orderUndo(lid)
        // Its items move to the section above (none for the first section).
        val all = s.sections.children("list_id", lid)
        val prev = all.getOrNull(all.indexOf(sec) - 1)?.get("id")
        s.items.all { long_(it["section_id"]) == long_(sec["id"]) }.forEach { it["section_id"] = prev }
        s.sections.delete(sec, r.uid)
        s.listChange(lid, "section.deleted", J.obj("id" to sec["id"]))
        J.obj("ok" to true, "undo" to J.obj("order" to undo))
    }
    post("/api/sections/{id}/restore") { r ->
        val s = r.store
        val sec = s.sections.any(r.id()) ?: fail(404, "Section not found")
        r.params["lid"] = sec["list_id"].toString()
        val l = r.list("lid", write = true)
        s.sections.restore(sec)
        o(r.body["order"])?.let { order ->
            val d = s.orderDoc(l)
            Offline.applyOrderLocal(d, order)
            s.saveSectionOrder(d)
        }
        s.listChange(long_(l["id"])!!, "section.restored", J.obj("id" to sec["id"]))
        J.obj("ok" to true, "section" to Store.pub(sec))
    }

    // Open items dated before the day (by their own date or their section's) move into that
    // day's section; "leave" keeps them where they are.
    post("/api/lists/{id}/rollover") { r ->
        val s = r.store
        val l = r.list(write = true)
        val lid = long_(l["id"])!!
        val day = dateOf(r.body["date"]) ?: s.today(r.me)
        val late = s.items.children("list_id", lid) { x ->
            val secDate = dateOf(s.sections.live(x["section_id"])?.get("date"))
            !truthy(x["checked"]) && !s.snoozed(x) && ((secDate ?: dateOf(x["due_date"]))?.let { d -> d < day } == true)
        }
        if (r.str("action") == "leave" || late.isEmpty()) {
            late.forEach { it["carried"] = false }
            l["_left"] = day.toString()
            return@post J.obj("ok" to true, "moved" to 0L, "left" to late.size.toLong())
        }
        val undo = s.orderUndo(lid)
        val (sec, created) = s.dayGroup(l, day, r.uid, if (day == s.today(r.me)) "Today" else null)
        for (it in late) {
            it["section_id"] = sec["id"]
            if (it["due_date"] != null) { it["due_date"] = day.toString(); s.shiftAt(it, day, r.me) }
            it["carried"] = true
        }
        s.listChange(lid, "list.rollover")
        J.obj("ok" to true, "moved" to late.size.toLong(), "section" to J.obj("id" to sec["id"], "name" to sec["name"], "date" to sec["date"]),
            "created" to created, "undo" to undo)
    }
    // Past dated sections whose items are all done fold away (section and done items deleted).
    post("/api/lists/{id}/tidy") { r ->
        val s = r.store
        val l = r.list(write = true)
        val lid = long_(l["id"])!!
        val today = s.today(r.me)
        val tidied = mutableListOf<Any?>()
        for (sec in s.sections.children("list_id", lid)) {
            if (dateOf(sec["date"])?.let { it < today } != true) continue
            val rows = s.items.all { long_(it["section_id"]) == long_(sec["id"]) }
            if (rows.any { !truthy(it["checked"]) }) continue
            rows.forEach { s.items.delete(it, r.uid) }
            s.sections.delete(sec, r.uid)
            tidied += J.obj("id" to sec["id"], "name" to sec["name"], "date" to sec["date"], "position" to sec["position"],
                "items" to rows.map { it["id"] }.toMutableList())
        }
        if (tidied.isNotEmpty()) s.listChange(lid, "list.tidied")
        J.obj("ok" to true, "tidied" to tidied)
    }
    post("/api/lists/{id}/tidy/undo") { r ->
        val s = r.store
        val l = r.list(write = true)
        val lid = long_(l["id"])!!
        for (t in (a(r.body["sections"]) ?: mutableListOf()).mapNotNull { o(it) }) {
            val sec = s.sections.any(t["id"])?.takeIf { long_(it["list_id"]) == lid } ?: continue
            if (sec["deleted_at"] != null) s.sections.restore(sec)
            for (id in (a(t["items"]) ?: mutableListOf())) s.items.any(id)?.takeIf { long_(it["list_id"]) == lid && it["deleted_at"] != null }?.let { s.items.restore(it) }
        }
        s.listChange(lid, "list.tidied")
        J.obj("ok" to true)
    }
}
