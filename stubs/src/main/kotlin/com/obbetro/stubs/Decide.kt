// Stand-in for the app's real backend, used for development and tests.
// The decisions and shifts.
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate

fun Router.decideRoutes() {
    decisionRoutes()
    shiftRoutes()
}

// ---------------------------------------------------------------- decisions
// A question row keeps its options, comments, history and decision inline, in the shape
// DecCore reads: options {id, t, v (voter ids), n}, comments {id, u, t, w}, history {k, u, t, w},
// decision {a, by, agreed, w}. Removed options wait in `_removed` for their undo.

private fun mlist(v: Any?): MutableList<Any?> = a(v) ?: mutableListOf()

/** Adds a history entry: [k] the kind, [t] its text (two parts are packed with a NUL). */
private fun Req.hist(q: Row, k: String, t: String = "") {
    q["history"] = mlist(q["history"]).apply { add(J.obj("k" to k, "u" to uid, "t" to t, "w" to store.isoNow())) }
}

private fun opts(q: Row): MutableList<Row> = mlist(q["options"]).mapNotNull { o(it) }.toMutableList()

/** A write to the question at {id}: checks edit rights, runs [h], records the change. The reply is
 *  [h]'s, or the question. */
private fun Router.onQuestion(method: String, path: String, deleted: Boolean = false, h: (Req, Row) -> Any?) =
    add(method, path) { r ->
        val t = r.store.t("decisions")
        val q = (if (deleted) t.any(r.id()) else t.live(r.id())) ?: fail(404, "Question not found")
        val l = r.store.lists.live(q["list_id"]) ?: fail(404, "Question not found")
        if ((r.store.roleOf(l, r.me) ?: fail(404, "Question not found")) == "viewer") fail(403, "You can only view this list.")
        val out = h(r, q)
        q["updated_at"] = r.store.isoNow()
        r.store.listChange(long_(l["id"])!!, "decisions.changed")
        out ?: J.obj("ok" to true, "question" to Store.pub(q))
    }

private fun Router.decisionRoutes() {
    get("/api/lists/{id}/decisions") { r ->
        val s = r.store
        val l = r.list()
        val lid = long_(l["id"])!!
        J.obj(
            "questions" to s.t("decisions").all { long_(it["list_id"]) == lid }.map { Store.pub(it) }.toMutableList(),
            "people" to s.audience(lid).mapNotNull { s.users.live(it) }
                .map { J.obj("id" to it["id"], "name" to it["display_name"], "color" to it["color"]) }.toMutableList(),
            "me" to r.uid, "role" to s.roleOf(l, r.me),
        )
    }
    post("/api/lists/{id}/decisions") { r ->
        val l = r.list(write = true)
        val t = r.store.t("decisions")
        val text = r.str("text")?.take(300) ?: fail(400, "Type a question")
        val q = t.create(r.uid, r.str("client_id"), J.obj("list_id" to l["id"], "text" to text, "state" to "open",
            "need" to mutableListOf<Any?>(), "later" to false, "by" to null, "options" to mutableListOf<Any?>(),
            "comments" to mutableListOf<Any?>(), "history" to mutableListOf<Any?>(), "decision" to null, "_next" to 1L))
        if (t.lastCreated) {
            r.hist(q, "asked")
            r.store.listChange(long_(l["id"])!!, "decisions.changed")
        }
        J.obj("question" to Store.pub(q))
    }
    onQuestion("PATCH", "/api/decisions/{id}") { r, q ->
        val b = r.body
        if (b.containsKey("text")) {
            val text = r.str("text")?.take(300) ?: fail(400, "Type a question")
            if (text != q["text"]) r.hist(q, "edited", "$text\u0000${q["text"]}")
            q["text"] = text
        }
        if (b.containsKey("need")) q["need"] = mlist(b["need"]).mapNotNull { long_(it) }.distinct().toMutableList<Any?>()
        if (b.containsKey("later")) q["later"] = truthy(b["later"])
        if (b.containsKey("by")) q["by"] = r.str("by")?.let { runCatching { LocalDate.parse(it.take(10)).toString() }.getOrNull() ?: fail(400, "Pick a date") }
        if (b.containsKey("state")) {
            val st = r.str("state")?.takeIf { it == "open" || it == "talking" } ?: fail(400, "A question is open or being talked about")
            if (q["state"] == "decided") fail(409, "Reopen it first")
            if (st != q["state"]) r.hist(q, st)
            q["state"] = st
        }
        null
    }
    onQuestion("DELETE", "/api/decisions/{id}") { r, q -> r.store.t("decisions").delete(q, r.uid); J.obj("ok" to true) }
    onQuestion("POST", "/api/decisions/{id}/restore", deleted = true) { r, q -> r.store.t("decisions").restore(q); null }
    onQuestion("POST", "/api/decisions/{id}/options") { r, q ->
        val text = r.str("text")?.take(300) ?: fail(400, "Type an option")
        val os = opts(q)
        if (os.size >= 12) fail(400, "That's the most options a question can have")
        val id = long_(q["_next"]) ?: 1L
        q["_next"] = id + 1
        os += J.obj("id" to id, "t" to text, "v" to mutableListOf<Any?>(), "n" to 0L)
        q["options"] = os.toMutableList<Any?>()
        r.hist(q, "option", text)
        null
    }
    onQuestion("PATCH", "/api/decisions/{id}/options/{oid}") { r, q ->
        val op = opts(q).firstOrNull { long_(it["id"]) == r.id("oid") } ?: fail(404, "Option not found")
        val text = r.str("text")?.take(300) ?: fail(400, "Type an option")
        if (text != op["t"]) r.hist(q, "option_renamed", "$text\u0000${op["t"]}")
        op["t"] = text
        null
    }
    onQuestion("DELETE", "/api/decisions/{id}/options/{oid}") { r, q ->
        val os = opts(q)
        val at = os.indexOfFirst { long_(it["id"]) == r.id("oid") }.takeIf { it >= 0 } ?: fail(404, "Option not found")
        val op = os.removeAt(at)
        q["options"] = os.toMutableList<Any?>()
        q["_removed"] = mlist(q["_removed"]).apply { add(J.obj("at" to at.toLong(), "o" to op)) }
        r.hist(q, "option_removed", "${op["t"]}\u0000${op["n"]}")
        J.obj("ok" to true, "undo" to op["id"])
    }
    onQuestion("POST", "/api/decisions/{id}/options/restore") { r, q ->
        val gone = mlist(q["_removed"])
        val e = gone.mapNotNull { o(it) }.lastOrNull { long_(o(it["o"])?.get("id")) == long_(r.body["undo"]) } ?: fail(404, "Nothing to restore")
        gone.remove(e)
        val os = opts(q)
        os.add((long_(e["at"]) ?: 0L).toInt().coerceIn(0, os.size), o(e["o"])!!)
        q["options"] = os.toMutableList<Any?>()
        null
    }
    onQuestion("POST", "/api/decisions/{id}/vote") { r, q ->
        val op = opts(q).firstOrNull { long_(it["id"]) == long_(r.body["option_id"]) } ?: fail(404, "Option not found")
        val v = mlist(op["v"]).mapNotNull { long_(it) }.toMutableList()
        // A second vote for the same option takes the vote back.
        if (!v.remove(r.uid)) v += r.uid
        op["v"] = v.toMutableList<Any?>()
        op["n"] = v.size.toLong()
        null
    }
    onQuestion("POST", "/api/decisions/{id}/decide") { r, q ->
        val answer = r.str("answer")?.take(1000) ?: fail(400, "Type what you decided")
        val was = s(o(q["decision"])?.get("a"))
        q["decision"] = J.obj("a" to answer, "by" to r.uid,
            "agreed" to mlist(r.body["agreed"]).mapNotNull { long_(it) }.distinct().toMutableList<Any?>(), "w" to r.store.isoNow())
        q["state"] = "decided"
        if (was == null) r.hist(q, "decided", answer) else r.hist(q, "changed", "$answer\u0000$was")
        null
    }
    onQuestion("POST", "/api/decisions/{id}/reopen") { r, q ->
        if (q["state"] != "decided") fail(409, "It is already open")
        r.hist(q, "reopened", s(o(q["decision"])?.get("a")) ?: "")
        q["decision"] = null
        q["state"] = "open"
        null
    }
    onQuestion("POST", "/api/decisions/{id}/comments") { r, q ->
        val text = r.str("text")?.take(2000) ?: fail(400, "Write a comment")
        val id = long_(q["_next"]) ?: 1L
        q["_next"] = id + 1
        q["comments"] = mlist(q["comments"]).apply { add(J.obj("id" to id, "u" to r.uid, "t" to text, "w" to r.store.isoNow())) }
        null
    }
}

// ------------------------------------------------------------------- shifts
// Tables: shifts {list_id, date, user_id, type_id, start, end, break_min, off, note, rotation_id},
// shift_types {list_id, name, code, start, end, break_min, off, color, pay_cents, mult_x100},
// rotations {list_id, user_id, name, pattern (type ids, 0 = none), start_date, end_date} and
// shift_swaps {list_id, shift_id, from_id, to_id, to_shift_id, note, state}. The list row keeps the
// settings (`_shift_settings`), each person's reminder prefs (`_shift_prefs`), pay (`_shift_pay`) and calendar link (`_shift_export`).
// The screen reads one window of it: GET /api/lists/{id}/shifts?from=&to= (ShiftMath.viewRange).

private val TIME = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
private val SHIFT_KEYS = listOf("date", "user_id", "type_id", "start", "end", "break_min", "off", "note")
private val TYPE_KEYS = listOf("name", "code", "start", "end", "break_min", "off", "color", "pay_cents", "mult_x100")

/** The row of [table] at {id} with its list, for someone who may edit the list. */
private fun Req.inList(table: String, what: String, deleted: Boolean = false): Pair<Row, Row> {
    val t = store.t(table)
    val row = (if (deleted) t.any(id()) else t.live(id())) ?: fail(404, "$what not found")
    val l = store.lists.live(row["list_id"]) ?: fail(404, "$what not found")
    if ((store.roleOf(l, me) ?: fail(404, "$what not found")) == "viewer") fail(403, "You can only view this list.")
    return row to l
}

private fun day(v: Any?): String = runCatching { LocalDate.parse(s(v)).toString() }.getOrNull() ?: fail(400, "Pick a day")

/** Checks a shift after a write: a real day, a person of the list, times as HH:MM; times the body
 *  leaves out come from the shift's type. */
private fun Store.settle(sh: Row, b: Map<String, Any?>) {
    sh["date"] = day(sh["date"])
    t("shift_types").any(sh["type_id"])?.let { ty -> for (k in listOf("start", "end", "break_min", "off")) if (!b.containsKey(k)) sh[k] = ty[k] }
    if (long_(sh["user_id"]) !in audience(long_(sh["list_id"])!!)) fail(400, "That person isn't on this list")
    for (k in listOf("start", "end")) if (sh[k] != null && !TIME.matches(sh[k].toString())) fail(400, "Times are HH:MM")
    sh["off"] = truthy(sh["off"])
}

private fun Store.newShift(uid: Long, lid: Any?, fields: Map<String, Any?>): Row {
    val sh = t("shifts").create(uid, null, J.obj("list_id" to lid, "start" to null, "end" to null, "break_min" to 0L,
        "off" to false, "note" to null, "type_id" to null, "rotation_id" to null))
    t("shifts").patch(sh, fields, SHIFT_KEYS)
    if (sh["user_id"] == null) sh["user_id"] = uid
    settle(sh, fields)
    return sh
}

/** A shift as the screen reads it: its type's name, code and colour, and its person's name. */
private fun Store.shiftView(sh: Row?): Row? = sh?.let {
    val ty = t("shift_types").any(it["type_id"])
    Store.pub(it)!!.apply {
        put("name", ty?.get("name")); put("code", ty?.get("code")); put("color", ty?.get("color"))
        put("display_name", users.any(it["user_id"])?.get("display_name"))
    }
}

/** Lays a rotation's pattern onto its person's days from [from] to its end (twelve weeks from its
 *  start when it has none); the number of shifts added. */
private fun Store.expand(rot: Row, from: String, uid: Long): Long {
    val pattern = mlist(rot["pattern"]).map { long_(it) ?: 0L }
    if (pattern.isEmpty()) return 0
    val start = LocalDate.parse(s(rot["start_date"]))
    val end = s(rot["end_date"])?.let { LocalDate.parse(it) } ?: start.plusWeeks(12).minusDays(1)
    var d = maxOf(start, LocalDate.parse(from))
    var n = 0L
    while (!d.isAfter(end)) {
        val tid = pattern[(java.time.temporal.ChronoUnit.DAYS.between(start, d) % pattern.size).toInt()]
        if (tid != 0L && t("shift_types").live(tid) != null) {
            newShift(uid, rot["list_id"], J.obj("date" to d.toString(), "user_id" to rot["user_id"], "type_id" to tid))["rotation_id"] = rot["id"]
            n++
        }
        d = d.plusDays(1)
    }
    return n
}

/** Deletes a rotation's shifts on [from] and after; how many. */
private fun Store.unlay(rot: Row, from: String, uid: Long): Long =
    t("shifts").all { long_(it["rotation_id"]) == long_(rot["id"]) && it["date"].toString() >= from }
        .onEach { t("shifts").delete(it, uid) }.size.toLong()

/** Checks and stores a rotation's fields from [b]. */
private fun Store.rotFields(rot: Row, b: Map<String, Any?>) {
    t("rotations").patch(rot, b, listOf("name", "pattern", "start_date", "end_date"))
    rot["start_date"] = day(rot["start_date"])
    rot["end_date"] = s(rot["end_date"])?.let { day(it) }
    if (mlist(rot["pattern"]).isEmpty() || mlist(rot["pattern"]).size > 42) fail(400, "A pattern has 1 to 42 days")
}

private fun Router.shiftRoutes() {
    get("/api/lists/{id}/shifts") { r ->
        val s = r.store
        val l = r.list()
        val lid = long_(l["id"])!!
        val today = s.today(r.me).toString()
        // The day before the window too: an overnight shift from it runs into the first day.
        val from = r.query["from"]?.let { LocalDate.parse(day(it)).minusDays(1).toString() } ?: "0000"
        val to = r.query["to"]?.let { day(it) } ?: "9999"
        val people = s.audience(lid).mapNotNull { s.users.live(it) }
        val swaps = s.t("shift_swaps").all { long_(it["list_id"]) == lid && it["state"] == "open" }
        J.obj(
            "shifts" to s.t("shifts").all { long_(it["list_id"]) == lid && it["date"].toString() in from..to }
                .sortedWith(compareBy({ it["date"].toString() }, { s(it["start"]) ?: "99" })).map { s.shiftView(it) }.toMutableList(),
            "types" to s.t("shift_types").children("list_id", lid).map { Store.pub(it) }.toMutableList(),
            "rotations" to s.t("rotations").all { long_(it["list_id"]) == lid }.map { Store.pub(it) }.toMutableList(),
            "swaps" to swaps.map { w ->
                Store.pub(w)!!.apply {
                    put("shift", s.shiftView(s.t("shifts").any(w["shift_id"])))
                    put("to_shift", s.shiftView(s.t("shifts").any(w["to_shift_id"])))
                }
            }.toMutableList(),
            "people" to people.map { J.obj("id" to it["id"], "display_name" to it["display_name"], "color" to it["color"], "kind" to it["kind"]) }.toMutableList(),
            "settings" to J.obj("self_edit" to true, "kids_hours" to false).apply { putAll(o(l["_shift_settings"]) ?: emptyMap()) },
            "prefs" to J.obj("remind_min" to 0L, "preview_at" to null).apply { putAll(o(perUser(l, "_shift_prefs")[r.uid.toString()]) ?: emptyMap()) },
            "pay" to people.map { u ->
                J.obj("user_id" to u["id"], "rate_cents" to 0L, "regular_min" to 0L, "ot_x100" to 150L)
                    .apply { putAll(o(perUser(l, "_shift_pay")[u["id"].toString()]) ?: emptyMap()) }
            }.toMutableList(),
            "me" to r.uid, "role" to s.roleOf(l, r.me), "can_manage" to s.canManage(l, r.me), "today" to today,
            "export" to perUser(l, "_shift_export")[r.uid.toString()],
        )
    }
    // My calendar link to a list's shifts (Apple Calendar subscribes to it): a new one replaces the old; each
    // person's own, kept on the list row (`_shift_export`). The stand-in serves no calendar at that address.
    post("/api/lists/{id}/shifts/export") { r ->
        val l = r.list()
        val url = "${LINK_BASE.replace("https://", "webcal://")}/cal/${randomToken()}.ics"
        perUser(l, "_shift_export")[r.uid.toString()] = url
        r.store.change("shifts.changed", J.obj("list_id" to l["id"]), listOf(r.uid))
        J.obj("ok" to true, "url" to url)
    }
    delete("/api/lists/{id}/shifts/export") { r ->
        val l = r.list()
        perUser(l, "_shift_export").remove(r.uid.toString())
        r.store.change("shifts.changed", J.obj("list_id" to l["id"]), listOf(r.uid))
        J.obj("ok" to true)
    }
    post("/api/lists/{id}/shifts") { r ->
        val l = r.list(write = true)
        val sh = r.store.newShift(r.uid, l["id"], r.body)
        r.store.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("shift" to r.store.shiftView(sh))
    }
    patch("/api/shifts/{id}") { r ->
        val (sh, l) = r.inList("shifts", "Shift")
        r.store.t("shifts").patch(sh, r.body, SHIFT_KEYS)
        r.store.settle(sh, r.body)
        r.store.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("shift" to r.store.shiftView(sh))
    }
    delete("/api/shifts/{id}") { r ->
        val (sh, l) = r.inList("shifts", "Shift")
        r.store.t("shifts").delete(sh, r.uid)
        r.store.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("ok" to true)
    }
    post("/api/shifts/{id}/restore") { r ->
        val (sh, l) = r.inList("shifts", "Shift", deleted = true)
        r.store.t("shifts").restore(sh)
        r.store.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("shift" to r.store.shiftView(sh))
    }
    post("/api/lists/{id}/shifts/copy") { r ->
        val s = r.store
        val l = r.list(write = true)
        val src = s.t("shifts").live(r.body["shift_id"])?.takeIf { long_(it["list_id"]) == long_(l["id"]) } ?: fail(404, "Shift not found")
        // A day that already has this person on this type gets no second copy.
        val days = mlist(r.body["dates"]).map { day(it) }.distinct().filter { d ->
            s.t("shifts").all { long_(it["list_id"]) == long_(l["id"]) && it["date"] == d && it["user_id"] == src["user_id"] && it["type_id"] == src["type_id"] }.isEmpty()
        }
        for (d in days) s.newShift(r.uid, l["id"], J.obj(*SHIFT_KEYS.map { it to src[it] }.toTypedArray()).apply { put("date", d) })
        s.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("ok" to true, "added" to days.size.toLong())
    }
    post("/api/shifts/{id}/swap") { r ->
        val s = r.store
        val (sh, l) = r.inList("shifts", "Shift")
        val lid = long_(l["id"])!!
        val to = long_(r.body["to_id"])?.takeIf { it in s.audience(lid) && it != long_(sh["user_id"]) } ?: fail(400, "Pick who takes it")
        val theirs = long_(r.body["to_shift_id"])?.takeIf { it != 0L }
        if (theirs != null && s.t("shifts").live(theirs)?.let { long_(it["user_id"]) == to } != true) fail(400, "That shift isn't theirs")
        val w = s.t("shift_swaps").create(r.uid, null, J.obj("list_id" to lid, "shift_id" to sh["id"], "from_id" to sh["user_id"],
            "to_id" to to, "to_shift_id" to theirs, "note" to r.str("note"), "state" to "open"))
        s.listChange(lid, "shifts.changed")
        J.obj("swap" to Store.pub(w))
    }
    post("/api/shift-swaps/{id}/{action}") { r ->
        val s = r.store
        val (w, l) = r.inList("shift_swaps", "Swap")
        val act = r.params["action"]
        val to = long_(w["to_id"]) == r.uid
        val next = when {
            w["state"] != "open" -> null
            act == "accept" && to -> "accepted"
            act == "decline" && to -> "declined"
            act == "cancel" && (long_(w["from_id"]) == r.uid || s.canManage(l, r.me)) -> "canceled"
            else -> null
        } ?: fail(409, "That swap can't be ${act}ed now")
        w["state"] = next
        if (next == "accepted") {
            s.t("shifts").live(w["shift_id"])?.set("user_id", w["to_id"])
            s.t("shifts").live(w["to_shift_id"])?.set("user_id", w["from_id"])
        }
        s.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("swap" to Store.pub(w))
    }
    post("/api/lists/{id}/shift-types") { r ->
        val l = r.list(write = true)
        val t = r.store.t("shift_types")
        val ty = t.create(r.uid, null, J.obj("list_id" to l["id"], "name" to null, "code" to null, "start" to null, "end" to null,
            "break_min" to 0L, "off" to false, "color" to null, "pay_cents" to 0L, "mult_x100" to 100L,
            "position" to (t.children("list_id", long_(l["id"])).size + 1L)))
        typeFields(r, t, ty)
        r.store.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("type" to Store.pub(ty))
    }
    patch("/api/lists/{id}/shift-types/{tid}") { r ->
        val (l, ty) = r.shiftType()
        typeFields(r, r.store.t("shift_types"), ty)
        r.store.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("type" to Store.pub(ty))
    }
    delete("/api/lists/{id}/shift-types/{tid}") { r ->
        val (l, ty) = r.shiftType()
        // Its shifts keep their times and still show its name.
        r.store.t("shift_types").delete(ty, r.uid)
        r.store.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("ok" to true)
    }
    post("/api/lists/{id}/rotations") { r ->
        val s = r.store
        val l = r.list(write = true)
        val who = long_(r.body["user_id"])?.takeIf { it in s.audience(long_(l["id"])!!) } ?: fail(400, "Pick whose rotation it is")
        val rot = s.t("rotations").create(r.uid, null, J.obj("list_id" to l["id"], "user_id" to who, "name" to null, "end_date" to null))
        s.rotFields(rot, r.body)
        val added = s.expand(rot, s(rot["start_date"])!!, r.uid)
        s.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("rotation" to Store.pub(rot), "added" to added)
    }
    patch("/api/rotations/{id}") { r ->
        val s = r.store
        val (rot, l) = r.inList("rotations", "Rotation")
        // From this day on the shifts are laid again by the new pattern; earlier ones stay.
        val from = r.body["from_date"]?.let { day(it) } ?: s.today(r.me).toString()
        s.rotFields(rot, r.body)
        val removed = s.unlay(rot, from, r.uid)
        val added = s.expand(rot, from, r.uid)
        s.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("rotation" to Store.pub(rot), "added" to added, "removed" to removed)
    }
    delete("/api/rotations/{id}") { r ->
        val s = r.store
        val (rot, l) = r.inList("rotations", "Rotation")
        // keep_past=1 leaves the shifts before today on the calendar.
        val removed = s.unlay(rot, if (r.query["keep_past"] == "1") s.today(r.me).toString() else "0000", r.uid)
        s.t("rotations").delete(rot, r.uid)
        s.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("ok" to true, "removed" to removed)
    }
    patch("/api/lists/{id}/shift-settings") { r ->
        val l = r.list(manage = true)
        val set = o(l["_shift_settings"]) ?: J.obj().also { l["_shift_settings"] = it }
        for (k in listOf("self_edit", "kids_hours")) if (r.body.containsKey(k)) set[k] = truthy(r.body[k])
        r.str("title_mode")?.let { set["title_mode"] = it.takeIf { m -> m in listOf("person", "workplace", "both", "shift") } ?: fail(400, "Unknown title mode") }
        r.store.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("ok" to true, "settings" to set)
    }
    put("/api/lists/{id}/shift-prefs") { r ->
        val l = r.list()
        val pv = r.str("preview_at")?.also { if (!TIME.matches(it)) fail(400, "Times are HH:MM") }
        val p = J.obj("remind_min" to (long_(r.body["remind_min"]) ?: 0L).coerceIn(0L, 1440L), "preview_at" to pv)
        perUser(l, "_shift_prefs")[r.uid.toString()] = p
        r.store.change("shifts.changed", J.obj("list_id" to l["id"]), listOf(r.uid))
        J.obj("ok" to true, "prefs" to p)
    }
    put("/api/lists/{id}/shift-pay/{uid}") { r ->
        val s = r.store
        val l = r.list(write = true)
        val uid = r.id("uid")
        if (uid != r.uid && !s.canManage(l, r.me)) fail(403, "Only the list's owner can set someone else's pay.")
        if (uid !in s.audience(long_(l["id"])!!)) fail(404, "Not on this list")
        val pay = perUser(l, "_shift_pay")
        val p = o(pay[uid.toString()]) ?: J.obj()
        for (k in listOf("rate_cents", "regular_min", "ot_x100")) if (r.body.containsKey(k)) p[k] = (long_(r.body[k]) ?: 0L).coerceAtLeast(0L)
        pay[uid.toString()] = p
        s.listChange(long_(l["id"])!!, "shifts.changed")
        J.obj("ok" to true, "pay" to p)
    }
}

/** The list (with write rights) and its live shift type {tid}, else 404. */
private fun Req.shiftType(): Pair<Row, Row> {
    val l = list(write = true)
    return l to (store.t("shift_types").live(id("tid"))?.takeIf { long_(it["list_id"]) == long_(l["id"]) } ?: fail(404, "Shift type not found"))
}

/** Checks and stores a shift type's fields: a name, times as HH:MM unless it is an off type, a #rrggbb colour. */
private fun typeFields(r: Req, t: Table, ty: Row) {
    t.patch(ty, r.body, TYPE_KEYS)
    ty["name"] = s(ty["name"])?.trim()?.ifEmpty { null } ?: fail(400, "Name the shift type")
    ty["off"] = truthy(ty["off"])
    if (ty["off"] != true) for (k in listOf("start", "end")) if (!TIME.matches(s(ty[k]) ?: "")) fail(400, "Times are HH:MM")
    if (ty["color"] != null && !Regex("^#[0-9a-fA-F]{6}$").matches(ty["color"].toString())) fail(400, "Colours are #rrggbb")
}
