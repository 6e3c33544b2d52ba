// Stand-in for the app's real backend, used for development and tests.
// The reads and small families around lists: Today, due reminders (+ bulk done/snooze/undo),
// pins, saved notes, templates, snapshots (deleted lists and per-list history), and the binder
// and vacation collections (plain CRUD through the generic Table helper).
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.Instant
import java.time.LocalDate

private val EMAIL_RE = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** Lists the caller sees, not archived. */
private fun Store.openLists(user: Row): List<Row> = lists.all { !truthy(it["archived"]) && roleOf(it, user) != null }

/** The day an item is due for [user]: its due_date, else the local date of due_at. */
private fun Store.dueDay(it: Row, user: Row): LocalDate? =
    dateOf(it["due_date"]) ?: Offline.parseIsoMs(s(it["due_at"]))?.let { ms -> Instant.ofEpochMilli(ms).atZone(zone(user)).toLocalDate() }

private fun Req.writable(l: Row) = store.roleOf(l, me).let { it != null && it != "viewer" }

fun Router.extraRoutes() {
    // Both shapes: groups/earlier (what the widget and the offline overlay read) and the
    // TodayAnswer keys (date, overdue, today, items, lists).
    get("/api/today") { r ->
        val s = r.store
        val today = s.today(r.me)
        val groups = mutableListOf<Any?>(); val earlier = mutableListOf<Any?>()
        val dueToday = mutableListOf<Any?>(); val overdue = mutableListOf<Any?>(); val used = mutableListOf<Any?>()
        for (l in s.openLists(r.me)) {
            s.materializeChores(l, r.me)
            val rows = s.items.children("list_id", long_(l["id"])).onEach { s.wake(it) }.filter { !s.snoozed(it) }
            val now = rows.filter { s.dueDay(it, r.me) == today }.map { Store.pub(it) }
            val late = rows.filter { !truthy(it["checked"]) && s.dueDay(it, r.me)?.let { d -> d < today } == true }.map { Store.pub(it) }
            if (now.isEmpty() && late.isEmpty()) continue
            val sum = s.summary(l, r.me, r)
            used += sum
            if (now.isNotEmpty()) groups += J.obj("list" to sum, "items" to now.toMutableList<Any?>())
            if (late.isNotEmpty()) earlier += J.obj("list" to sum, "items" to late.toMutableList<Any?>())
            dueToday.addAll(now); overdue.addAll(late)
        }
        J.obj("groups" to groups, "earlier" to earlier, "date" to today.toString(), "today" to dueToday, "overdue" to overdue,
            "items" to (overdue + dueToday).toMutableList(), "lists" to used, "timezone" to s.zone(r.me).id)
    }

    get("/api/reminders/due") { r ->
        val s = r.store
        val out = mutableListOf<Any?>(); val names = mutableListOf<Any?>()
        for (l in s.openLists(r.me)) {
            s.materializeChores(l, r.me)
            val due = s.items.children("list_id", long_(l["id"])).onEach { s.wake(it) }.filter { it ->
                val at = Offline.parseIsoMs(s(it["remind_at"]) ?: s(it["due_at"])) ?: return@filter false
                !truthy(it["checked"]) && !s.snoozed(it) && at - (long_(it["remind_min"]) ?: 0L) * 60_000 <= s.now()
            }
            if (due.isEmpty()) continue
            names += J.obj("id" to l["id"], "name" to l["name"])
            for (it in due) out += J.obj("id" to it["id"], "nid" to Offline.parseIsoMs(s(it["remind_at"]) ?: s(it["due_at"])),
                "text" to it["text"], "due_at" to it["due_at"], "list_id" to l["id"], "can_write" to r.writable(l))
        }
        J.obj("reminders" to out, "lists" to names)
    }
    post("/api/reminders/bulk") { r ->
        val s = r.store
        val action = r.str("action") ?: fail(400, "Which action?")
        val keys = listOf("checked", "checked_by", "checked_at", "chore_status", "snoozed_until", "snoozed_by", "snooze_back", "status")
        if (action == "undo") {
            for (row in (a(o(r.body["undo"])?.get("items")) ?: mutableListOf()).mapNotNull { o(it) }) {
                val (it, l) = s.items.live(row["id"])?.let { it to s.lists.live(it["list_id"]) } ?: continue
                if (l == null || !r.writable(l)) continue
                for (k in keys) if (row.containsKey(k)) it[k] = row[k]
                s.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to it["id"]))
            }
            return@post J.obj("ok" to true)
        }
        val patch = when (action) {
            "done" -> J.obj("checked" to true)
            "snooze" -> {
                val until = long_(r.body["minutes"])?.let { s.now() + it * 60_000 } ?: Offline.parseIsoMs(r.str("until"))
                if (until == null || until <= s.now()) fail(400, "Pick a time in the future")
                J.obj("snoozed_until" to Offline.iso(until))
            }
            else -> fail(400, "Unknown action")
        }
        val done = mutableListOf<Any?>(); val skipped = mutableListOf<Any?>(); val undo = mutableListOf<Any?>()
        for (id in (a(r.body["ids"]) ?: fail(400, "ids needed")).mapNotNull { long_(it) }) {
            val it = s.items.live(id); val l = it?.let { x -> s.lists.live(x["list_id"]) }
            if (it == null || l == null || !r.writable(l) || truthy(it["checked"])) { skipped += id; continue }
            undo += J.obj("id" to id).apply { for (k in keys) put(k, it[k]) }
            Offline.applyItemPatch(it, patch, r.uid)
            it.remove("_pending"); it.remove("_pendingTs")
            done += id
            s.listChange(long_(l["id"])!!, "item.updated", J.obj("id" to id))
        }
        J.obj("ok" to true, "ids" to done, "changed" to done.size.toLong(), "skipped" to skipped, "undo" to J.obj("items" to undo))
    }

    get("/api/pins") { r ->
        val s = r.store
        val house = s.householdOf(r.me).mapNotNull { long_(it["id"]) }.toSet()
        val mine = s.pins.all { long_(it["user_id"]) == r.uid || (truthy(it["shared"]) && long_(it["user_id"]) in house) }
        val order = a(r.me["_pin_order"])?.mapNotNull { long_(it) } ?: emptyList()
        val rows = mine.mapNotNull { p -> s.pinView(p, r.me) }
            .sortedWith(compareBy({ order.indexOf(long_(it["id"])).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { long_(it["id"]) }))
        // The pin moved to the front last is marked so.
        rows.firstOrNull()?.let { it["front"] = long_(it["id"]) == order.firstOrNull() }
        J.obj("pins" to rows.toMutableList())
    }
    post("/api/pins") { r ->
        val s = r.store
        val kind = r.str("kind")?.takeIf { it in setOf("list", "item", "section", "saved") } ?: fail(400, "Unknown pin kind")
        val ref = long_(r.body["ref_id"]) ?: fail(400, "What to pin?")
        val p = s.pins.all { long_(it["user_id"]) == r.uid && it["kind"] == kind && long_(it["ref_id"]) == ref }.firstOrNull()
            ?: s.pins.create(r.uid, null, J.obj("user_id" to r.uid, "kind" to kind, "ref_id" to ref))
        p["shared"] = truthy(r.body["shared"])
        val view = s.pinView(p, r.me) ?: run { s.pins.rows.remove(long_(p["id"])); fail(404, "Not found") }
        s.change("pins.updated", J.obj(), s.householdOf(r.me).mapNotNull { long_(it["id"]) })
        J.obj("ok" to true, "pin" to view)
    }
    post("/api/pins/remove") { r ->
        val s = r.store
        val kind = r.str("kind"); val ref = long_(r.body["ref_id"])
        val same = s.pins.all { it["kind"] == kind && long_(it["ref_id"]) == ref }
        same.filter { long_(it["user_id"]) == r.uid }.forEach { s.pins.delete(it, r.uid) }
        val house = s.householdOf(r.me).mapNotNull { long_(it["id"]) }.toSet()
        // Someone else's shared pin stays; the answer says whose it is.
        val still = same.firstOrNull { long_(it["user_id"]) != r.uid && truthy(it["shared"]) && long_(it["user_id"]) in house }
        s.change("pins.updated", J.obj(), house)
        J.obj("ok" to true, "still_shared" to still?.let { s.users.live(it["user_id"])?.get("display_name") })
    }
    put("/api/pins/order") { r ->
        r.me["_pin_order"] = (a(r.body["ids"]) ?: fail(400, "ids needed")).mapNotNull { long_(it) }.toMutableList()
        r.store.change("pins.updated", J.obj(), listOf(r.uid))
        J.obj("ok" to true)
    }

    get("/api/saved") { r ->
        J.obj("saved" to r.store.saved.all { long_(it["user_id"]) == r.uid }.reversed().map { Store.pub(it) }.toMutableList())
    }
    post("/api/saved") { r ->
        val s = r.store
        val f = savedFields(r.body)
        if (listOf("title", "url", "note", "email").all { f[it] == null } && (a(f["links"])?.isEmpty() != false)) fail(400, "Add a title, link or note")
        val row = s.saved.create(r.uid, r.str("client_id"), J.obj("user_id" to r.uid, "links" to mutableListOf<Any?>()).apply { putAll(f) })
        s.change("saved.created", J.obj("id" to row["id"]), listOf(r.uid))
        J.obj("saved" to Store.pub(row))
    }
    patch("/api/saved/{id}") { r ->
        val s = r.store
        val row = s.saved.live(r.id())?.takeIf { long_(it["user_id"]) == r.uid } ?: fail(404, "Not found")
        s.saved.patch(row, savedFields(r.body), listOf("title", "url", "links", "email", "note"))
        s.change("saved.updated", J.obj("id" to row["id"]), listOf(r.uid))
        J.obj("saved" to Store.pub(row))
    }
    delete("/api/saved/{id}") { r ->
        val s = r.store
        val row = s.saved.live(r.id())?.takeIf { long_(it["user_id"]) == r.uid } ?: fail(404, "Not found")
        s.saved.delete(row, r.uid)
        s.change("saved.deleted", J.obj("id" to row["id"]), listOf(r.uid))
        J.obj("ok" to true, "undo" to J.obj("id" to row["id"]))
    }

    get("/api/templates") { r ->
        val s = r.store
        J.obj("templates" to (s.templates.all { long_(it["household_id"]) == long_(r.me["household_id"]) }.map { tplView(it) } +
            STARTERS.map { tplView(it) }).toMutableList())
    }
    post("/api/templates") { r ->
        val s = r.store
        val name = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Name the template") }
        val (kind, data) = long_(r.body["list_id"])?.let { lid ->
            r.params["lid"] = lid.toString()
            val l = r.list("lid")
            s(l["kind"]) to s.tplData(l)
        } ?: ((r.str("kind") ?: "todo") to (o(r.body["data"]) ?: J.obj("items" to mutableListOf<Any?>())))
        val t = s.templates.create(r.uid, r.str("client_id"), J.obj("household_id" to r.me["household_id"], "name" to name, "kind" to kind, "data" to data))
        s.change("templates.updated", J.obj("id" to t["id"]), s.householdOf(r.me).mapNotNull { long_(it["id"]) })
        J.obj("ok" to true, "template" to tplView(t))
    }
    patch("/api/templates/{id}") { r ->
        val s = r.store
        val t = s.templates.live(r.id())?.takeIf { long_(it["household_id"]) == long_(r.me["household_id"]) } ?: fail(404, "Not found")
        if (r.body.containsKey("name")) r.body["name"] = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Name the template") }
        if (r.body.containsKey("data") && o(r.body["data"]) == null) fail(400, "A template needs items")
        s.templates.patch(t, r.body, listOf("name", "data"))
        s.change("templates.updated", J.obj("id" to t["id"]), s.householdOf(r.me).mapNotNull { long_(it["id"]) })
        J.obj("ok" to true, "template" to tplView(t))
    }
    delete("/api/templates/{id}") { r ->
        val s = r.store
        val t = s.templates.live(r.id())?.takeIf { long_(it["household_id"]) == long_(r.me["household_id"]) } ?: fail(404, "Not found")
        s.templates.delete(t, r.uid)
        s.change("templates.updated", J.obj("id" to t["id"]), s.householdOf(r.me).mapNotNull { long_(it["id"]) })
        J.obj("ok" to true)
    }
    post("/api/templates/{id}/use") { r ->
        val s = r.store
        val t = STARTERS.firstOrNull { it["id"] == r.params["id"] } ?: s.templates.live(r.id())?.takeIf { long_(it["household_id"]) == long_(r.me["household_id"]) } ?: fail(404, "Not found")
        val data = o(t["data"]) ?: J.obj()
        val start = dateOf(r.body["start_date"])
        val l = s.newList(r.uid, null, J.obj("name" to Offline.cleanName(r.body["name"]).ifEmpty { t["name"] }, "kind" to (t["kind"] ?: "todo"),
            "plan" to truthy(data["plan"])))
        val secIds = (a(data["sections"]) ?: mutableListOf()).mapIndexed { i, x ->
            val sec = o(x) ?: J.obj("name" to x.toString())
            val date = long_(sec["offset"])?.let { off -> start?.plusDays(off)?.toString() }
            s.sections.create(r.uid, null, J.obj("list_id" to l["id"], "name" to (sec["name"] ?: "Section"), "date" to date, "position" to i + 1L))["id"]
        }
        for (x in (a(data["items"]) ?: mutableListOf()).mapNotNull { o(it) }) {
            val f = J.obj()
            for (k in listOf("text", "qty", "unit", "category", "note", "estimate_min")) if (x[k] != null) f[k] = J.clone(x[k])
            if ((s(f["text"]) ?: "").isBlank()) continue
            f["steps"] = stepsOf(x["steps"], done = false)
            f["section_id"] = long_(x["section"])?.let { secIds.getOrNull(it.toInt()) }
            s.addItem(l, r.uid, null, f)
        }
        s.listChange(long_(l["id"])!!, "list.created")
        J.obj("ok" to true, "list" to s.summary(l, r.me, r))
    }

    get("/api/snapshots") { r ->
        val s = r.store
        val since = s.now() - 30L * 86_400_000
        val managed = s.lists.all { s.canManage(it, r.me) }
        val ids = managed.mapNotNull { long_(it["id"]) }.toSet()
        J.obj("days" to 30L,
            "usage" to s.versions.all { long_(it["list_id"]) in ids }.sumOf { J.str(it).length.toLong() },
            "deleted" to s.trash.all { t -> (long_(t["at"]) ?: 0L) > since && (a(t["_aud"])?.any { long_(it) == r.uid } == true) }
                .reversed().map { Store.pub(it) }.toMutableList(),
            "lists" to managed.map { J.obj("id" to it["id"], "name" to it["name"], "icon" to it["icon"], "archived" to truthy(it["archived"])) }.toMutableList())
    }
    for (p in listOf("/api/snapshots/{id}/restore", "/api/snapshots/deleted/{id}/restore")) post(p) { r ->
        val s = r.store
        val t = s.trash.live(r.id())?.takeIf { t -> a(t["_aud"])?.any { long_(it) == r.uid } == true } ?: fail(404, "Not found")
        r.params["lid"] = t["ref_id"].toString()
        val l = r.list("lid", manage = true, deleted = true)
        s.restoreList(l)
        J.obj("ok" to true, "list" to s.summary(l, r.me, r), "list_id" to l["id"])
    }
    get("/api/lists/{id}/snapshots/at") { r ->
        val s = r.store
        val l = r.list()
        val v = s.versionAt(long_(l["id"])!!, r.query["t"]?.toLongOrNull() ?: s.now()) ?: fail(404, "No history that far back")
        val items = (a(v["items"]) ?: mutableListOf()).mapNotNull { o(it) }.sortedWith(Table.byPosition)
        val list = Store.pub(o(v["list"]))!!.apply { put("role", s.roleOf(l, r.me)); put("can_manage", s.canManage(l, r.me)) }
        J.obj("list" to list, "items" to items.map { Store.pub(it) }.toMutableList(),
            "sections" to (a(v["sections"]) ?: mutableListOf()).mapNotNull { o(it) }.sortedWith(Table.byPosition).map { Store.pub(it) }.toMutableList(),
            "chores" to mutableListOf<Any?>(), "snoozed" to mutableListOf<Any?>(), "digest" to J.obj("enabled" to false, "hour" to 7L),
            "today" to s.today(r.me).toString(), "timezone" to s.zone(r.me).id, "t" to v["t"])
    }
    post("/api/lists/{id}/snapshots/restore") { r ->
        val s = r.store
        val l = r.list(write = true)
        val lid = long_(l["id"])!!
        val v = s.versionAt(lid, long_(r.body["t"]) ?: fail(400, "Which time?")) ?: fail(404, "No history that far back")
        if (truthy(r.body["copy"])) {
            val name = "${o(v["list"])?.get("name")} (${r.str("label") ?: "copy"})"
            val copy = s.newList(r.uid, null, J.obj("name" to name, "kind" to (o(v["list"])?.get("kind") ?: "todo")))
            val secMap = HashMap<Long, Any?>()
            for (sec in (a(v["sections"]) ?: mutableListOf()).mapNotNull { o(it) })
                secMap[long_(sec["id"])!!] = s.sections.create(r.uid, null, J.obj("list_id" to copy["id"], "name" to sec["name"], "date" to sec["date"], "position" to sec["position"]))["id"]
            for (x in (a(v["items"]) ?: mutableListOf()).mapNotNull { o(it) }.sortedWith(Table.byPosition)) {
                val f = LinkedHashMap(x).apply { remove("id"); remove("created_at"); remove("updated_at"); keys.removeAll { it.startsWith("_") } }
                f["section_id"] = secMap[long_(x["section_id"])]; f["copied_from"] = x["id"]; f["chore_id"] = null
                s.items.insert(f.apply { put("list_id", copy["id"]); put("created_by", r.uid) })
            }
            s.listChange(long_(copy["id"])!!, "list.created")
            return@post J.obj("ok" to true, "list" to s.summary(copy, r.me, r))
        }
        val undoT = long_(s.versions.all { long_(it["list_id"]) == lid }.lastOrNull()?.get("t"))
        for ((table, key) in listOf(s.sections to "sections", s.items to "items")) {
            val want = (a(v[key]) ?: mutableListOf()).mapNotNull { o(it) }.associateBy { long_(it["id"]) }
            table.all { long_(it["list_id"]) == lid && long_(it["id"]) !in want.keys }.forEach { table.delete(it, r.uid) }
            for ((id, old) in want) {
                val row = table.any(id) ?: continue
                if (long_(row["list_id"]) != lid) continue
                row.clear(); row.putAll(J.clone(old) as Row)
                row.remove("deleted_at"); row["updated_at"] = s.isoNow()
            }
        }
        s.listChange(lid, "list.restored")
        J.obj("ok" to true, "undo_t" to undoT)
    }

    crud("binder/folders", "folder", { it.folders }, listOf("name", "parent_id", "color", "position"), "name")
    crud("binder/pages", "page", { it.pages }, listOf("title", "folder_id", "layout_id", "fields", "notes", "position"), "title", ::binderPageSaved)
    crud("vacation/trips", "trip", { it.trips }, listOf("country", "cities", "arrive", "leave", "notes", "who", "legs", "bookings"), null)
    binderRoutes()
    get("/api/lists/{id}/vacation") { r ->
        val l = r.list()
        val trips = r.store.trips.children("list_id", long_(l["id"]))
        // The names who went, with how many of the list's trips each was on (for suggestions).
        val names = trips.flatMap { t -> (a(t["who"]) ?: mutableListOf()).mapNotNull { s(it) }.distinct() }.groupingBy { it }.eachCount()
        J.obj("trips" to trips.map { Store.pub(it) }.toMutableList(),
            "names" to names.map { (n, c) -> J.obj("name" to n, "uses" to c.toLong()) }.toMutableList<Any?>())
    }
}

private fun savedFields(b: Map<String, Any?>): Row {
    val out = J.obj()
    for (k in listOf("title", "url", "email", "note")) if (b.containsKey(k)) out[k] = s(b[k])?.trim()?.ifEmpty { null }
    // Links are the strings the app sends (a {url} object is read for its url).
    if (b.containsKey("links")) out["links"] = (a(b["links"]) ?: mutableListOf()).mapNotNull { s(o(it)?.get("url") ?: it)?.trim() }
        .filter { it.isNotEmpty() }.toMutableList<Any?>()
    s(out["email"])?.let { if (!EMAIL_RE.matches(it)) fail(400, "That email doesn't look right") }
    return out
}

private fun Store.pinView(p: Row, user: Row): Row? {
    val ref = long_(p["ref_id"])
    val (label, done, lid) = when (p["kind"]) {
        "list" -> lists.live(ref)?.let { Triple(it["name"], false, ref) }
        "item" -> items.live(ref)?.let { Triple(it["text"], truthy(it["checked"]), long_(it["list_id"])) }
        "section" -> sections.live(ref)?.let { Triple(it["name"], false, long_(it["list_id"])) }
        "saved" -> saved.live(ref)?.takeIf { long_(it["user_id"]) == long_(user["id"]) }?.let { Triple(it["title"] ?: it["url"], false, null) }
        else -> null
    } ?: return null
    if (lid != null && lists.live(lid)?.let { roleOf(it, user) } == null) return null
    return Store.pub(p)!!.apply {
        // A pin of a list others are on too is a "share" pin (the ones that can go to the front).
        val shared = p["kind"] == "list" && members.all { long_(it["list_id"]) == ref }.size > 1
        putAll(J.obj("type" to if (shared) "share" else p["kind"], "label" to label, "done" to done, "front" to false, "list_id" to lid,
            "by" to users.live(p["user_id"])?.get("display_name")))
    }
}

/** A template's shape for the card: counts, dated flag and the raw data; the household's own can be edited. */
private fun tplView(t: Row): Row {
    val d = o(t["data"]) ?: J.obj()
    val secs = a(d["sections"]) ?: mutableListOf()
    val builtin = truthy(t["builtin"])
    return Store.pub(t)!!.apply {
        putAll(J.obj("items" to (a(d["items"])?.size ?: 0).toLong(), "sections" to secs.size.toLong(),
            "dated" to secs.any { long_(o(it)?.get("offset")) != null }, "builtin" to builtin, "blurb" to null, "plan" to truthy(d["plan"]),
            "can_edit" to !builtin))
    }
}

/** The starters every household sees, next to its own templates; their ids are slugs. */
private val STARTERS: List<Row> = listOf(
    J.obj("id" to "weekly-groceries", "builtin" to true, "name" to "Weekly Groceries", "kind" to "grocery", "data" to J.obj(
        "items" to mutableListOf<Any?>(J.obj("text" to "Milk"), J.obj("text" to "Bread"), J.obj("text" to "Eggs")))),
    J.obj("id" to "moving-house", "builtin" to true, "name" to "Moving House", "kind" to "todo", "data" to J.obj(
        "sections" to mutableListOf<Any?>(J.obj("name" to "Week Before", "offset" to 0L), J.obj("name" to "Moving Day", "offset" to 7L)),
        "items" to mutableListOf<Any?>(J.obj("text" to "Book the movers", "section" to 0L), J.obj("text" to "Pack the kitchen", "section" to 0L),
            J.obj("text" to "Hand over the keys", "section" to 1L)))),
)

/** A template's data from a list: its sections (with day offsets when dated) and its items. */
private fun Store.tplData(l: Row): Row {
    val lid = long_(l["id"])
    val secs = sections.children("list_id", lid)
    val first = secs.mapNotNull { dateOf(it["date"]) }.minOrNull()
    return J.obj(
        "plan" to truthy(l["plan"]),
        "sections" to secs.map { sec ->
            J.obj("name" to sec["name"]).apply { dateOf(sec["date"])?.let { put("offset", java.time.temporal.ChronoUnit.DAYS.between(first, it)) } }
        }.toMutableList(),
        "items" to items.children("list_id", lid) { it["chore_id"] == null }.map { x ->
            J.obj("text" to x["text"], "qty" to x["qty"], "unit" to x["unit"], "category" to x["category"], "note" to x["note"],
                "estimate_min" to x["estimate_min"], "steps" to (a(x["steps"]) ?: mutableListOf()).map { J.obj("text" to o(it)?.get("text")) }.toMutableList(),
                "section" to secs.indexOfFirst { long_(it["id"]) == long_(x["section_id"]) }.takeIf { it >= 0 }?.toLong())
        }.toMutableList(),
    )
}

private fun Store.versionAt(lid: Long, t: Long): Row? =
    versions.all { long_(it["list_id"]) == lid && (long_(it["t"]) ?: 0L) <= t }.lastOrNull()

/**
 * Plain CRUD for a collection that belongs to a list: `POST /api/lists/{id}/<sub>` creates
 * (reply under [key]), `PATCH|DELETE /api/<sub>/{id}` and `POST /api/<sub>/{id}/restore`.
 * Deleting a binder folder takes its subfolders and their pages with it; restore brings them back.
 */
private fun Router.crud(sub: String, key: String, table: (Store) -> Table, fields: List<String>, required: String?,
    saved: (Req, Row, Any?) -> Unit = { _, _, _ -> }) {
    fun Req.owned(deleted: Boolean = false): Pair<Row, Row> {
        val row = (if (deleted) table(store).any(id()) else table(store).live(id())) ?: fail(404, "Not found")
        params["lid"] = row["list_id"].toString()
        return row to list("lid", write = true)
    }
    post("/api/lists/{id}/$sub") { r ->
        val s = r.store
        val l = r.list(write = true)
        if (required != null) r.body[required] = Offline.cleanName(r.body[required]).ifEmpty { fail(400, "Give it a name") }
        val f = J.obj("list_id" to l["id"])
        for (k in fields) if (r.body.containsKey(k)) f[k] = J.clone(r.body[k])
        val row = table(s).create(r.uid, r.str("client_id"), f)
        if (table(s).lastCreated && "position" in fields && row["position"] == null) row["position"] = long_(row["id"])
        if (table(s).lastCreated) saved(r, row, null)
        s.listChange(long_(l["id"])!!, "$key.created", J.obj("id" to row["id"]))
        J.obj(key to Store.pub(row))
    }
    patch("/api/$sub/{id}") { r ->
        val (row, l) = r.owned()
        if (required != null && r.body.containsKey(required)) r.body[required] = Offline.cleanName(r.body[required]).ifEmpty { fail(400, "Give it a name") }
        val before = J.clone(row["fields"] ?: mutableListOf<Any?>())
        table(r.store).patch(row, r.body, fields)
        saved(r, row, before)
        r.store.listChange(long_(l["id"])!!, "$key.updated", J.obj("id" to row["id"]))
        J.obj(key to Store.pub(row))
    }
    delete("/api/$sub/{id}") { r ->
        val s = r.store
        val (row, l) = r.owned()
        val id = long_(row["id"])!!
        table(s).delete(row, r.uid)
        if (key == "folder") {
            val gone = mutableSetOf(id)
            var grew = true
            while (grew) {
                grew = false
                for (f in s.folders.all { long_(it["parent_id"]) in gone }) { s.folders.delete(f, r.uid); f["_cascade"] = id; gone += long_(f["id"])!!; grew = true }
            }
            s.pages.all { long_(it["folder_id"]) in gone }.forEach { s.pages.delete(it, r.uid); it["_cascade"] = id }
        }
        s.listChange(long_(l["id"])!!, "$key.deleted", J.obj("id" to id))
        J.obj("ok" to true, "undo" to J.obj("id" to id))
    }
    post("/api/$sub/{id}/restore") { r ->
        val s = r.store
        val (row, l) = r.owned(deleted = true)
        table(s).restore(row)
        for (t in listOf(s.folders, s.pages)) t.rows.values.filter { long_(it["_cascade"]) == long_(row["id"]) }.forEach { t.restore(it); it.remove("_cascade") }
        s.listChange(long_(l["id"])!!, "$key.restored", J.obj("id" to row["id"]))
        J.obj("ok" to true, key to Store.pub(row))
    }
}
