// Stand-in for the app's real backend, used for development and tests.
// Repeats (chores): the recurrence rules the client writes (ui/RepeatRules.kt), the items each
// day's occurrence becomes, next dates, done-early, missed routine tasks, and the /api/chores endpoints.
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

fun dateOf(v: Any?): LocalDate? = s(v)?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

/** Epoch-ms ISO time of [d] at local [time] ("HH:MM") in the reader's zone. */
fun Store.at(d: LocalDate, time: String?, user: Row?): String? {
    val t = time?.let { runCatching { LocalTime.parse(if (it.length == 4) "0$it" else it) }.getOrNull() } ?: return null
    return Offline.iso(d.atTime(t).atZone(zone(user)).toInstant().toEpochMilli())
}

/** Whether [rule] falls on [d] for a repeat that started on [start]. Weekdays count 0 = Sunday. */
fun occursOn(rule: Map<String, Any?>?, d: LocalDate, start: LocalDate): Boolean {
    if (rule == null || d < start) return false
    val dow = d.dayOfWeek.value % 7
    val every = (long_(rule["every"]) ?: 1L).coerceAtLeast(1L)
    val months = ChronoUnit.MONTHS.between(start.withDayOfMonth(1), d.withDayOfMonth(1))
    fun dayOf(v: Any?) = if (v == "last") d.lengthOfMonth() else minOf((long_(v) ?: 1L).toInt(), d.lengthOfMonth())
    return when (s(rule["type"])) {
        "daily" -> true
        "weekdays" -> dow in 1..5
        "weekends" -> dow == 0 || dow == 6
        "weekly" -> (a(rule["days"])?.mapNotNull { long_(it)?.toInt() }?.ifEmpty { null } ?: listOf(start.dayOfWeek.value % 7)).contains(dow)
        "interval" -> ChronoUnit.DAYS.between(start, d) % (long_(rule["every"]) ?: 2L).coerceAtLeast(1L) == 0L
        "monthly" -> months % every == 0L && d.dayOfMonth == dayOf(rule["day"] ?: start.dayOfMonth.toLong())
        "monthly_nth" -> months % every == 0L && dow == (long_(rule["weekday"]) ?: 0L).toInt() &&
            (if (rule["n"] == "last") d.plusWeeks(1).month != d.month else (d.dayOfMonth - 1) / 7 + 1 == (long_(rule["n"]) ?: 1L).toInt())
        "yearly" -> d.monthValue == (long_(rule["month"]) ?: start.monthValue.toLong()).toInt() &&
            d.dayOfMonth == minOf((long_(rule["day"]) ?: start.dayOfMonth.toLong()).toInt(), d.lengthOfMonth())
        "once" -> d == start
        else -> false
    }
}

/** Stores a rule as RepeatRules reads it back: the shape under `recurrence`, the time, nudge and
 *  reminder days on the chore. */
fun applyRule(chore: Row, rule: Map<String, Any?>) {
    val rec = J.obj()
    for ((k, v) in rule) if (k !in setOf("time", "nudge", "remind")) rec[k] = J.clone(v)
    chore["recurrence"] = rec
    if (rule.containsKey("time")) chore["time_of_day"] = s(rule["time"])
    if (rule.containsKey("nudge")) chore["nudge_min"] = long_(rule["nudge"]) ?: 0L
    if (rule.containsKey("remind")) chore["remind_days"] = long_(rule["remind"]) ?: 0L
}

private val CHORE_FIELDS = listOf("title", "section_id", "note", "estimate_min", "steps", "time_of_day", "carry_forward", "active", "nudge_min")

/** A new repeat in [list], starting on [start]. */
fun Store.newChore(list: Row, uid: Long, clientId: String?, body: Map<String, Any?>, rule: Map<String, Any?>?, start: LocalDate): Row {
    val c = chores.create(uid, clientId, J.obj("list_id" to list["id"], "title" to "", "section_id" to null, "note" to null,
        "estimate_min" to null, "steps" to mutableListOf<Any?>(), "active" to true, "recurrence" to null, "time_of_day" to null,
        "nudge_min" to 0L, "remind_days" to 0L, "carry_forward" to false, "early" to null, "start_date" to start.toString()))
    if (!chores.lastCreated) return c
    chores.patch(c, body, CHORE_FIELDS)
    rule?.let { applyRule(c, it) }
    return c
}

/** Chore as the list page sends it: the stored fields plus next_date, next_at and next_dates. */
fun Store.choreView(c: Row, user: Row?): Row {
    val v = Store.pub(c)!!
    val today = today(user)
    val start = dateOf(c["start_date"]) ?: today
    val early = dateOf(o(c["early"])?.get("date"))
    val dates = ArrayList<LocalDate>()
    var d = today.plusDays(1)
    if (truthy(c["active"]) && c["recurrence"] != null) {
        while (dates.size < 3 && d <= today.plusDays(800)) {
            if (occursOn(o(c["recurrence"]), d, start) && d != early) dates += d
            d = d.plusDays(1)
        }
    }
    v["next_date"] = dates.firstOrNull()?.toString()
    v["next_at"] = dates.firstOrNull()?.let { at(it, s(c["time_of_day"]), user) }
    v["next_dates"] = dates.map { it.toString() }.toMutableList<Any?>()
    return v
}

/**
 * Makes today's item for each active repeat of [list] that falls on today (once; a deleted
 * occurrence stays deleted). Open items of earlier days are carried (carry_forward) or dropped.
 */
fun Store.materializeChores(list: Row, user: Row) {
    val lid = long_(list["id"])!!
    val today = today(user)
    for (c in chores.all { long_(it["list_id"]) == lid && truthy(it["active"]) && it["recurrence"] != null }) {
        val cid = long_(c["id"])!!
        val start = dateOf(c["start_date"]) ?: today
        if (!occursOn(o(c["recurrence"]), today, start)) continue
        if (items.rows.values.any { long_(it["chore_id"]) == cid && it["occurrence_date"] == today.toString() }) continue
        val early = o(c["early"])
        val doneEarly = dateOf(early?.get("date")) == today
        val it = addItem(list, long_(c["created_by"]), null, J.obj(
            "text" to c["title"], "chore_id" to cid, "occurrence_date" to today.toString(), "due_date" to today.toString(),
            "due_at" to at(today, s(c["time_of_day"]), user), "chore_status" to if (doneEarly) "done" else "open",
            "section_id" to c["section_id"], "note" to c["note"], "estimate_min" to c["estimate_min"],
            "steps" to stepsOf(c["steps"], 0L, done = false),
        ))
        if (doneEarly) {
            it.putAll(J.obj("checked" to true, "checked_by" to early?.get("by"), "checked_at" to isoNow()))
            c["early"] = null
        }
        for (old in items.all { long_(it["chore_id"]) == cid && !truthy(it["checked"]) && (dateOf(it["due_date"]) ?: dateOf(it["occurrence_date"]) ?: today) < today }) {
            if (truthy(c["carry_forward"])) old["carried"] = true else items.delete(old, null)
            // On a routine a dropped one is kept as missed: off the list, but on its page as expired.
            if (!truthy(c["carry_forward"]) && routine(list)) old.putAll(J.obj("chore_status" to "expired", "_missed" to true))
        }
        change("item.created", J.obj("list_id" to lid, "id" to it["id"]), audience(lid))
    }
}

/** A routine (Reorder.routine on the client): repeats that keep done items, with no sections or a child's. */
private fun Store.routine(l: Row): Boolean {
    val f = a(l["features"])?.map { it.toString() } ?: if (l["kind"] == "chores") listOf("repeat", "keepdone", "sections") else emptyList()
    return "repeat" in f && "keepdone" in f && ("sections" !in f || users.any(l["owner_id"])?.get("kind") == "child")
}

/** The missed instances of [lid]'s repeats (see [materializeChores]). */
fun Store.missedOf(lid: Long): List<Row> = items.rows.values.filter { long_(it["list_id"]) == lid && truthy(it["_missed"]) }

/** A repeat rule set on (or taken off) an item: `repeat` in an item create or patch. */
fun Store.setRepeat(item: Row, list: Row, rule: Any?, uid: Long, user: Row) {
    val c = chores.live(item["chore_id"])
    val r = o(rule)
    if (r == null) { c?.set("active", false); return }
    if (c != null) { applyRule(c, r); c["active"] = true; c["title"] = item["text"]; return }
    val start = dateOf(item["due_date"]) ?: today(user)
    val nc = newChore(list, uid, null, J.obj("title" to item["text"], "section_id" to item["section_id"], "note" to item["note"],
        "estimate_min" to item["estimate_min"], "steps" to item["steps"]), r, start)
    item["chore_id"] = nc["id"]
    item["occurrence_date"] = start.toString()
    if (item["due_date"] == null) item["due_date"] = start.toString()
    item["chore_status"] = if (truthy(item["checked"])) "done" else "open"
}

private fun Req.chore(): Pair<Row, Row> {
    val c = store.chores.any(id()) ?: fail(404, "Repeat not found")
    val l = store.lists.live(c["list_id"]) ?: fail(404, "Repeat not found")
    if ((store.roleOf(l, me) ?: fail(404, "Repeat not found")) == "viewer") fail(403, "You can only view this list.")
    return c to l
}

fun Router.choreRoutes() {
    post("/api/lists/{id}/chores") { r ->
        val s = r.store
        val l = r.list(write = true)
        if (Offline.cleanName(r.body["title"]).isEmpty()) fail(400, "Name the repeat")
        r.body["title"] = Offline.cleanName(r.body["title"])
        val rule = o(r.body["recurrence"]) ?: o(r.body["repeat"]) ?: fail(400, "Pick how it repeats")
        val start = dateOf(r.body["start_date"]) ?: s.today(r.me)
        val c = s.newChore(l, r.uid, r.str("client_id"), r.body, rule, start)
        s.materializeChores(l, r.me)
        s.listChange(long_(l["id"])!!, "chore.created", J.obj("id" to c["id"]))
        J.obj("ok" to true, "chore" to s.choreView(c, r.me))
    }
    patch("/api/chores/{id}") { r ->
        val s = r.store
        val (c, l) = r.chore()
        if (r.body.containsKey("repeat")) {
            val rule = o(r.body["repeat"])
            // A null repeat stops it; the items already made stay.
            if (rule == null) c["active"] = false else { applyRule(c, rule); c["active"] = true }
        }
        o(r.body["recurrence"])?.let { applyRule(c, it) }
        if (r.body.containsKey("title")) r.body["title"] = Offline.cleanName(r.body["title"]).ifEmpty { fail(400, "Name the repeat") }
        s.chores.patch(c, r.body, CHORE_FIELDS)
        s.listChange(long_(l["id"])!!, "chore.updated", J.obj("id" to c["id"]))
        J.obj("ok" to true, "chore" to s.choreView(c, r.me))
    }
    delete("/api/chores/{id}") { r ->
        val s = r.store
        val (c, l) = r.chore()
        // Its open items go with it.
        val open = s.items.all { long_(it["chore_id"]) == long_(c["id"]) && !truthy(it["checked"]) }
        open.forEach { s.items.delete(it, r.uid) }
        s.chores.delete(c, r.uid)
        s.listChange(long_(l["id"])!!, "chore.deleted", J.obj("id" to c["id"]))
        J.obj("ok" to true, "undo" to J.obj("id" to c["id"], "items" to open.map { it["id"] }.toMutableList()))
    }
    post("/api/chores/{id}/restore") { r ->
        val s = r.store
        val (c, l) = r.chore()
        s.chores.restore(c)
        for (id in a(r.body["items"]) ?: mutableListOf()) s.items.any(id)?.takeIf { long_(it["chore_id"]) == long_(c["id"]) }?.let { s.items.restore(it) }
        s.listChange(long_(l["id"])!!, "chore.restored", J.obj("id" to c["id"]))
        J.obj("ok" to true, "chore" to s.choreView(c, r.me))
    }
    for (kind in listOf("done", "undo")) post("/api/chores/{id}/$kind-early") { r ->
        val s = r.store
        val (c, l) = r.chore()
        val date = dateOf(r.body["date"])?.toString() ?: fail(400, "Which day?")
        // Same rule the client shows offline (Offline.earlyLocal), applied to the computed view.
        val v = s.choreView(c, r.me)
        Offline.earlyLocal(v, kind == "undo", date, r.uid)
        c["early"] = v["early"]
        s.listChange(long_(l["id"])!!, "chore.updated", J.obj("id" to c["id"]))
        J.obj("ok" to true, "chore" to s.choreView(c, r.me))
    }
    // Missed routine tasks: back on the list later today or tomorrow (at a time, if given), back
    // today, done late, or dismissed (left off). The undo makes them missed again.
    post("/api/lists/{id}/missed") { r ->
        val s = r.store
        val l = r.list(write = true)
        val lid = long_(l["id"])!!
        val action = r.str("action")?.takeIf { it in setOf("later", "tomorrow", "today", "done", "dismiss") } ?: fail(400, "Which action?")
        val time = r.str("time")
        if (action == "later" && time == null) fail(400, "Pick a Time.")
        val day = s.today(r.me).plusDays(if (action == "tomorrow") 1L else 0L)
        val undo = mutableListOf<Any?>()
        for (id in a(r.body["ids"]) ?: fail(400, "ids needed")) {
            val it = s.missedOf(lid).firstOrNull { x -> long_(x["id"]) == long_(id) } ?: continue
            undo += J.obj("id" to it["id"], "due_date" to it["due_date"], "due_at" to it["due_at"])
            it.remove("_missed")
            if (action == "dismiss") continue
            s.items.restore(it)
            if (action == "done") it.putAll(J.obj("chore_status" to "done", "checked" to true, "checked_by" to r.uid, "checked_at" to s.isoNow()))
            else it.putAll(J.obj("chore_status" to "open", "due_date" to day.toString(), "due_at" to s.at(day, time, r.me)))
        }
        if (undo.isNotEmpty()) s.listChange(lid, "items.missed")
        J.obj("ok" to true, "n" to undo.size.toLong(), "undo" to J.obj("items" to undo))
    }
    post("/api/lists/{id}/missed/undo") { r ->
        val s = r.store
        val l = r.list(write = true)
        val lid = long_(l["id"])!!
        for (row in (a(o(r.body["undo"])?.get("items")) ?: mutableListOf()).mapNotNull { o(it) }) {
            val it = s.items.any(row["id"])?.takeIf { long_(it["list_id"]) == lid && it["chore_id"] != null } ?: continue
            if (it["deleted_at"] == null) s.items.delete(it, r.uid)
            it.putAll(J.obj("_missed" to true, "chore_status" to "expired", "due_date" to row["due_date"], "due_at" to row["due_at"],
                "checked" to false, "checked_by" to null, "checked_at" to null))
        }
        s.listChange(lid, "items.missed")
        J.obj("ok" to true)
    }
}
