// Stand-in for the app's real backend, used for development and tests.
// The road trips: stops, expenses, memories, photos, report.
//
// Trips belong to a (vacation) list and follow its rights. Totals, home line, settle-up and the
// travel log are computed from the stored stops and expenses. Finishing a trip files it in the
// list's Travelogue as a vacation trip (undo takes it out again). What is NOT rebuilt here: the
// geocoder (road-trips-geocode and -where answer with nothing found) and the report PDF (501).
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.num
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64

private val TRIP_FIELDS = listOf("name", "emoji", "start_day", "end_day", "car", "car_range", "travellers", "budget", "cats", "regions", "goals")
private val STOP_FIELDS = listOf("region", "kind", "name", "day", "at_time", "lat", "lng", "note", "link", "ord", "planned", "details")
private val EXPENSE_FIELDS = listOf("stop_id", "cat", "amt", "by_k", "split", "note", "photo_id")
private val MEMORY_FIELDS = listOf("trip_id", "stop_id", "kind", "title", "place", "day", "emoji", "photo_id", "who", "paid", "star")

private val Store.roadTrips get() = t("road_trips")
private val Store.tripStops get() = t("trip_stops")
private val Store.tripExpenses get() = t("trip_expenses")
private val Store.tripMemories get() = t("trip_memories")
private val Store.tripPhotos get() = t("trip_photos")

/** A road trip the caller may see, with its list; [write] asks for edit rights. */
private fun Req.roadTrip(id: Any?, write: Boolean = false, deleted: Boolean = false): Pair<Row, Row> {
    val t = (if (deleted) store.roadTrips.any(id) else store.roadTrips.live(id)) ?: fail(404, "Trip not found")
    params["lid"] = t["list_id"].toString()
    return t to list("lid", write = write)
}

private fun day(v: Any?): LocalDate? = s(v)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

/** plan | live | done for [today]. */
private fun phase(t: Row, today: LocalDate): String {
    if (s(t["finished_at"]) != null) return "done"
    val start = day(t["start_day"]) ?: return "plan"
    if (today < start) return "plan"
    return if (today <= (day(t["end_day"]) ?: start)) "live" else "done"
}

private fun done(st: Row) = s(st["done_at"]) != null

private fun Store.stopsOf(tid: Any?) = tripStops.all { long_(it["trip_id"]) == long_(tid) }
    .sortedWith(compareBy({ num(it["ord"]) ?: 0.0 }, { long_(it["id"]) ?: 0L }))
private fun Store.expensesOf(tid: Any?) = tripExpenses.all { long_(it["trip_id"]) == long_(tid) }

/** Straight-line miles between positioned stops in route order (× 1.16 for the roads). */
private fun miles(stops: List<Row>): Long {
    var total = 0.0
    var prev: Row? = null
    for (st in stops.filter { num(it["lat"]) != null && num(it["lng"]) != null }) {
        prev?.let { p ->
            fun r(d: Double) = d * Math.PI / 180
            val (aLat, aLng, bLat, bLng) = listOf(num(p["lat"])!!, num(p["lng"])!!, num(st["lat"])!!, num(st["lng"])!!)
            val x = Math.sin(r(bLat - aLat) / 2).let { it * it } + Math.cos(r(aLat)) * Math.cos(r(bLat)) * Math.sin(r(bLng - aLng) / 2).let { it * it }
            total += Math.asin(Math.sqrt(x)) * 7917.6 * 1.16
        }
        prev = st
    }
    return Math.round(total)
}

private fun Store.totals(t: Row): Row {
    val stops = stopsOf(t["id"])
    val gone = stops.filter(::done)
    return J.obj(
        "spent" to expensesOf(t["id"]).sumOf { long_(it["amt"]) ?: 0L }, "stops" to stops.size.toLong(),
        "done" to gone.size.toLong(), "left" to stops.count { !done(it) && truthy(it["planned"]) }.toLong(),
        "miles" to miles(stops), "states" to gone.mapNotNull { s(it["region"]) }.distinct().toMutableList<Any?>(),
    )
}

/** The trip's home line: counting down while planned, the day and stops left while live. */
private fun Store.homeLine(t: Row, today: LocalDate): Row {
    val start = day(t["start_day"]) ?: today
    return when (val ph = phase(t, today)) {
        "plan" -> ChronoUnit.DAYS.between(today, start).let { n ->
            J.obj("phase" to ph, "n" to n, "text" to if (n == 1L) "Starts tomorrow" else "Starts in $n days")
        }
        "live" -> {
            val n = ChronoUnit.DAYS.between(start, today) + 1
            val all = ChronoUnit.DAYS.between(start, day(t["end_day"]) ?: start) + 1
            val left = stopsOf(t["id"]).count { !done(it) && truthy(it["planned"]) }.toLong()
            J.obj("phase" to ph, "n" to n, "left" to left, "text" to "Day $n of $all · $left stop${if (left == 1L) "" else "s"} left")
        }
        else -> J.obj("phase" to ph, "n" to 0L, "text" to if (s(t["finished_at"]) != null) "In your Travelogue" else "Trip over · Finish it to add it to your Travelogue")
    }
}

/** A trip as the client reads it: the row plus phase, rights, totals and home line. */
private fun Req.tripView(t: Row): Row {
    val today = store.today(me)
    val l = store.lists.any(t["list_id"])
    return Store.pub(t)!!.apply {
        put("phase", phase(t, today))
        put("can_plan", l != null && store.roleOf(l, me).let { it != null && it != "viewer" })
        put("totals", store.totals(t))
        put("home", store.homeLine(t, today))
        put("added_by", store.users.any(t["created_by"])?.get("display_name"))
    }
}

/** The open-trip payload: the trip with its stops, expenses and memories. */
private fun Req.full(t: Row): Row = J.obj(
    "trip" to tripView(t),
    "stops" to store.stopsOf(t["id"]).map { Store.pub(it) }.toMutableList(),
    "expenses" to store.expensesOf(t["id"]).map { Store.pub(it) }.toMutableList(),
    "memories" to store.tripMemories.all { long_(it["trip_id"]) == long_(t["id"]) }.map { Store.pub(it) }.toMutableList(),
    "rings" to mutableListOf<Any?>(),
)

private fun Req.roadChange(t: Row, event: String) = store.listChange(long_(t["list_id"])!!, event, J.obj("trip_id" to t["id"]))

/** Who owes whom: each expense split equally (the remainder to the first), settled greedily. */
private fun settle(expenses: List<Row>): Pair<Row, MutableList<Any?>> {
    val bal = LinkedHashMap<String, Long>()
    for (e in expenses) {
        val amt = long_(e["amt"]) ?: 0L
        val by = s(e["by_k"]) ?: ""
        val split = (a(e["split"]) ?: mutableListOf()).mapNotNull { s(it) }.ifEmpty { listOf(by) }
        bal[by] = (bal[by] ?: 0L) + amt
        val each = Math.floorDiv(amt, split.size.toLong())
        split.forEachIndexed { i, k -> bal[k] = (bal[k] ?: 0L) - each - (if (i < amt - each * split.size) 1 else 0) }
    }
    val owe = bal.filter { it.value < 0 }.map { it.key to -it.value }.sortedByDescending { it.second }.toMutableList()
    val get = bal.filter { it.value > 0 }.map { it.key to it.value }.sortedByDescending { it.second }.toMutableList()
    val out = mutableListOf<Any?>()
    var i = 0; var j = 0
    while (i < owe.size && j < get.size) {
        val pay = minOf(owe[i].second, get[j].second)
        out += J.obj("from" to owe[i].first, "to" to get[j].first, "amt" to pay)
        owe[i] = owe[i].first to owe[i].second - pay; get[j] = get[j].first to get[j].second - pay
        if (owe[i].second == 0L) i++
        if (get[j].second == 0L) j++
    }
    return J.obj().apply { putAll(bal) } to out
}

/** Trips of the lists [r]'s caller sees. */
private fun Req.visibleTrips(pred: (Row) -> Boolean): List<Row> =
    store.roadTrips.all { t -> pred(t) && store.lists.live(t["list_id"])?.let { store.roleOf(it, me) } != null }

private fun Req.writableMemory(id: Long, deleted: Boolean = false): Row {
    val m = (if (deleted) store.tripMemories.any(id) else store.tripMemories.live(id)) ?: fail(404, "Memory not found")
    if (m["trip_id"] != null) roadTrip(m["trip_id"], write = true)
    else if (long_(m["created_by"]) != uid) fail(404, "Memory not found")
    return m
}

fun Router.roadRoutes() {
    get("/api/road-trips") { r ->
        val lid = r.query["list_id"]?.toLongOrNull() ?: fail(400, "Which list?")
        r.params["lid"] = lid.toString()
        r.list("lid")
        val trips = r.store.roadTrips.all { long_(it["list_id"]) == lid }.sortedBy { s(it["start_day"]) ?: "" }
        val ids = trips.mapNotNull { long_(it["id"]) }.toSet()
        // Memories of this list's trips, and the caller's own memories that belong to no trip.
        val mems = r.store.tripMemories.all { long_(it["trip_id"]) in ids || (it["trip_id"] == null && long_(it["created_by"]) == r.uid) }
        J.obj("trips" to trips.map { r.tripView(it) }.toMutableList(), "memories" to mems.map { Store.pub(it) }.toMutableList(),
            "today" to r.store.today(r.me).toString())
    }
    post("/api/road-trips") { r ->
        r.params["lid"] = (long_(r.body["list_id"]) ?: fail(400, "Which list?")).toString()
        val l = r.list("lid", write = true)
        if (Offline.cleanName(r.body["name"]).isEmpty()) fail(400, "Give the trip a name")
        val start = day(r.body["start_day"]) ?: fail(400, "Pick the first day")
        val end = day(r.body["end_day"]) ?: fail(400, "Pick the last day")
        if (end < start) fail(400, "The last day is before the first day")
        val f = J.obj("list_id" to l["id"], "finished_at" to null, "vac_id" to null)
        for (k in TRIP_FIELDS) if (r.body.containsKey(k)) f[k] = J.clone(r.body[k])
        val t = r.store.roadTrips.create(r.uid, r.str("client_id"), f)
        r.roadChange(t, "road.created")
        r.full(t)
    }
    get("/api/road-trips/{id}") { r -> r.full(r.roadTrip(r.id()).first) }
    patch("/api/road-trips/{id}") { r ->
        val (t, _) = r.roadTrip(r.id(), write = true)
        if (r.body.containsKey("name") && Offline.cleanName(r.body["name"]).isEmpty()) fail(400, "Give the trip a name")
        r.store.roadTrips.patch(t, r.body, TRIP_FIELDS)
        r.roadChange(t, "road.updated")
        r.full(t)
    }
    delete("/api/road-trips/{id}") { r ->
        val (t, _) = r.roadTrip(r.id(), write = true)
        r.store.roadTrips.delete(t, r.uid)
        r.roadChange(t, "road.deleted")
        J.obj("ok" to true, "undo" to J.obj("id" to t["id"]))
    }
    post("/api/road-trips/{id}/restore") { r ->
        val (t, _) = r.roadTrip(r.id(), write = true, deleted = true)
        r.store.roadTrips.restore(t)
        r.roadChange(t, "road.restored")
        r.full(t)
    }
    // Finish files the trip in the list's Travelogue as a vacation trip; {undo: true} takes it out.
    post("/api/road-trips/{id}/finish") { r ->
        val s = r.store
        val (t, l) = r.roadTrip(r.id(), write = true)
        if (truthy(r.body["undo"])) {
            s.trips.live(t["vac_id"])?.let { s.trips.delete(it, r.uid) }
            s.roadTrips.patch(t, J.obj("finished_at" to null, "vac_id" to null), listOf("finished_at", "vac_id"))
        } else if (s(t["finished_at"]) == null) {
            val names = (a(t["regions"]) ?: mutableListOf()).mapNotNull { s(it) }
            val visited = s.stopsOf(t["id"]).filter(::done).mapNotNull { s(it["region"]) }.distinct()
            val vac = s.trips.create(r.uid, null, J.obj(
                "list_id" to l["id"], "country" to "US", "cities" to visited.ifEmpty { names }.joinToString(", "),
                "arrive" to t["start_day"], "leave" to t["end_day"], "notes" to (s(t["name"]) ?: ""),
                "who" to (a(t["travellers"]) ?: mutableListOf()).mapNotNull { s(o(it)?.get("name")) }.toMutableList<Any?>(),
                "legs" to mutableListOf<Any?>(), "bookings" to mutableListOf<Any?>(),
            ))
            s.roadTrips.patch(t, J.obj("finished_at" to s.isoNow(), "vac_id" to vac["id"]), listOf("finished_at", "vac_id"))
        }
        r.roadChange(t, "road.finished")
        r.full(t)
    }
    get("/api/road-trips/{id}/settle") { r ->
        val (bal, pairs) = settle(r.store.expensesOf(r.roadTrip(r.id()).first["id"]))
        J.obj("balances" to bal, "settle" to pairs)
    }
    get("/api/road-trips/{id}/report") { r ->
        val (t, _) = r.roadTrip(r.id())
        val ex = r.store.expensesOf(t["id"])
        val byCat = J.obj()
        for (e in ex) byCat[s(e["cat"]) ?: "other"] = (long_(byCat[s(e["cat"]) ?: "other"]) ?: 0L) + (long_(e["amt"]) ?: 0L)
        J.obj("trip" to r.tripView(t), "totals" to r.store.totals(t), "by_cat" to byCat, "settle" to settle(ex).second,
            "highlights" to r.store.tripMemories.all { long_(it["trip_id"]) == long_(t["id"]) && it["kind"] == "highlight" }.map { Store.pub(it) }.toMutableList())
    }
    get("/api/road-trips/{id}/report.pdf") { r -> r.roadTrip(r.id()); fail(501, "The stand-in doesn't make report PDFs") }

    // The home card's trip: the one under way, else the next one planned.
    get("/api/road-trips-home") { r ->
        val today = r.store.today(r.me)
        val pick = r.visibleTrips { phase(it, today) != "done" }
            .sortedWith(compareBy({ phase(it, today) != "live" }, { s(it["start_day"]) ?: "" }, { long_(it["id"]) ?: 0L })).firstOrNull()
        J.obj("trip" to pick?.let { r.tripView(it) }, "home" to pick?.let { r.store.homeLine(it, today) })
    }
    // The travel log: finished trips, their totals, and the states visited (the scratch map).
    get("/api/road-trips-log") { r ->
        val trips = r.visibleTrips { s(it["finished_at"]) != null }
        val states = LinkedHashSet<String>()
        var miles = 0L; var stops = 0L; var days = 0L; var spent = 0L
        for (t in trips) {
            val tt = r.store.totals(t)
            val seen = (a(tt["states"]) ?: mutableListOf()).mapNotNull { s(it) }
            states.addAll(seen.ifEmpty { (a(t["regions"]) ?: mutableListOf()).mapNotNull { s(it) } })
            miles += long_(tt["miles"]) ?: 0L; stops += long_(tt["done"]) ?: 0L; spent += long_(tt["spent"]) ?: 0L
            days += (day(t["start_day"])?.let { a -> day(t["end_day"])?.let { b -> ChronoUnit.DAYS.between(a, b) + 1 } } ?: 0L)
        }
        val sorted = states.sorted()
        J.obj("trips" to trips.map { r.tripView(it) }.toMutableList(),
            "totals" to J.obj("trips" to trips.size.toLong(), "miles" to miles, "stops" to stops, "days" to days, "spent" to spent,
                "states" to sorted.toMutableList<Any?>(), "state_count" to sorted.size.toLong()),
            "scratch" to sorted.map { J.obj("code" to it, "visited" to true) }.toMutableList<Any?>())
    }
    // No geocoder stands behind the stand-in: nothing is ever found.
    get("/api/road-trips-geocode") { J.obj("results" to mutableListOf<Any?>()) }
    get("/api/road-trips-where") { J.obj("region" to null, "name" to null) }
    put("/api/me/trip-ding") { r ->
        r.me["trip_ding"] = truthy(r.body["ding"])
        r.store.accountChange(r.me, "me.updated")
        J.obj("ok" to true, "trip_ding" to r.me["trip_ding"])
    }

    post("/api/road-trips/{id}/stops") { r ->
        val s = r.store
        val (t, _) = r.roadTrip(r.id(), write = true)
        if (Offline.cleanName(r.body["name"]).isEmpty()) fail(400, "Give the stop a name")
        val f = J.obj("trip_id" to t["id"], "planned" to true, "done_at" to null, "done_by" to null)
        for (k in STOP_FIELDS) if (r.body.containsKey(k)) f[k] = J.clone(r.body[k])
        if (!r.body.containsKey("ord")) f["ord"] = (s.stopsOf(t["id"]).maxOfOrNull { num(it["ord"]) ?: 0.0 } ?: 0.0) + 1
        val st = s.tripStops.create(r.uid, r.str("client_id"), f)
        if (s.tripStops.lastCreated) r.checkIn(st)
        r.roadChange(t, "road.stop")
        J.obj("stop" to Store.pub(st))
    }
    patch("/api/trip-stops/{id}") { r ->
        val st = r.store.tripStops.live(r.id()) ?: fail(404, "Stop not found")
        val (t, _) = r.roadTrip(st["trip_id"], write = true)
        r.store.tripStops.patch(st, r.body, STOP_FIELDS)
        r.checkIn(st)
        r.roadChange(t, "road.stop")
        J.obj("stop" to Store.pub(st))
    }
    tripPartUndo("trip-stops", "stop", "Stop not found") { tripStops }

    post("/api/road-trips/{id}/expenses") { r ->
        val (t, _) = r.roadTrip(r.id(), write = true)
        val f = J.obj("trip_id" to t["id"], "split" to mutableListOf<Any?>(), "note" to "", "photo_id" to null, "stop_id" to null)
        for (k in EXPENSE_FIELDS) if (r.body.containsKey(k)) f[k] = J.clone(r.body[k])
        f["amt"] = amount(r.body["amt"])
        val e = r.store.tripExpenses.create(r.uid, r.str("client_id"), f)
        r.roadChange(t, "road.expense")
        J.obj("expense" to Store.pub(e))
    }
    patch("/api/trip-expenses/{id}") { r ->
        val e = r.store.tripExpenses.live(r.id()) ?: fail(404, "Expense not found")
        val (t, _) = r.roadTrip(e["trip_id"], write = true)
        if (r.body.containsKey("amt")) r.body["amt"] = amount(r.body["amt"])
        r.store.tripExpenses.patch(e, r.body, EXPENSE_FIELDS)
        r.roadChange(t, "road.expense")
        J.obj("expense" to Store.pub(e))
    }
    tripPartUndo("trip-expenses", "expense", "Expense not found") { tripExpenses }

    post("/api/trip-memories") { r ->
        r.body["trip_id"]?.let { r.roadTrip(it, write = true) }
        val f = J.obj("trip_id" to null, "stop_id" to null, "kind" to "memory", "title" to "", "place" to "", "day" to null,
            "photo_id" to null, "who" to mutableListOf<Any?>(), "star" to false)
        for (k in MEMORY_FIELDS) if (r.body.containsKey(k)) f[k] = J.clone(r.body[k])
        val m = r.store.tripMemories.create(r.uid, r.str("client_id"), f)
        r.store.accountChange(r.me, "road.memory")
        J.obj("memory" to Store.pub(m))
    }
    patch("/api/trip-memories/{id}") { r ->
        val m = r.writableMemory(r.id())
        r.body["trip_id"]?.let { r.roadTrip(it, write = true) }
        r.store.tripMemories.patch(m, r.body, MEMORY_FIELDS)
        r.store.accountChange(r.me, "road.memory")
        J.obj("memory" to Store.pub(m))
    }
    delete("/api/trip-memories/{id}") { r ->
        val m = r.writableMemory(r.id())
        r.store.tripMemories.delete(m, r.uid)
        r.store.accountChange(r.me, "road.memory")
        J.obj("ok" to true, "undo" to J.obj("id" to m["id"]))
    }
    post("/api/trip-memories/{id}/restore") { r ->
        val m = r.writableMemory(r.id(), deleted = true)
        r.store.tripMemories.restore(m)
        r.store.accountChange(r.me, "road.memory")
        J.obj("memory" to Store.pub(m))
    }

    // Photos are kept as the uploaded JPEG bytes and served back as they came.
    post("/api/trip-photos") { r ->
        r.body["trip_id"]?.let { r.roadTrip(it, write = true) }
        val data = r.str("data") ?: fail(400, "No photo")
        val bytes = runCatching { Base64.getDecoder().decode(data.substringAfter("base64,")) }.getOrNull()
        if (!data.startsWith("data:image/") || bytes == null || bytes.isEmpty()) fail(400, "That isn't a photo")
        val p = r.store.tripPhotos.create(r.uid, null, J.obj("trip_id" to r.body["trip_id"], "mime" to data.substringAfter("data:").substringBefore(';'),
            "_bytes" to Base64.getEncoder().encodeToString(bytes)))
        J.obj("id" to p["id"])
    }
    get("/api/trip-photos/{id}") { r ->
        val p = r.store.tripPhotos.live(r.id()) ?: fail(404, "Photo not found")
        if (p["trip_id"] != null) r.roadTrip(p["trip_id"]) else if (long_(p["created_by"]) != r.uid) fail(404, "Photo not found")
        val bytes = Base64.getDecoder().decode(s(p["_bytes"]))
        val ex = r.ex!!
        ex.responseHeaders.add("Content-Type", s(p["mime"]) ?: "image/jpeg")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        Streamed
    }
}

/** Delete (its reply carries the undo) and restore of a trip's part: its stops and its expenses alike. */
private fun Router.tripPartUndo(path: String, key: String, missing: String, table: Store.() -> Table) {
    delete("/api/$path/{id}") { r ->
        val p = r.store.table().live(r.id()) ?: fail(404, missing)
        val (t, _) = r.roadTrip(p["trip_id"], write = true)
        r.store.table().delete(p, r.uid)
        r.roadChange(t, "road.$key")
        J.obj("ok" to true, "undo" to J.obj("id" to p["id"]))
    }
    post("/api/$path/{id}/restore") { r ->
        val p = r.store.table().any(r.id()) ?: fail(404, missing)
        val (t, _) = r.roadTrip(p["trip_id"], write = true)
        r.store.table().restore(p)
        r.roadChange(t, "road.$key")
        J.obj(key to Store.pub(p))
    }
}

/** Marks a stop done (at done_ts, else now) or not done, as the body's `done` asks. */
private fun Req.checkIn(st: Row) {
    if (!body.containsKey("done")) return
    if (truthy(body["done"])) {
        st["done_at"] = Offline.iso(long_(body["done_ts"]) ?: store.now())
        st["done_by"] = uid
        st["done_lat"] = num(body["done_lat"]); st["done_lng"] = num(body["done_lng"])
    } else for (k in listOf("done_at", "done_by", "done_lat", "done_lng")) st[k] = null
}

/** An amount in cents: a number of zero or more. */
private fun amount(v: Any?): Long = num(v)?.takeIf { it >= 0 && !it.isNaN() }?.let { Math.round(it) } ?: fail(400, "Type the amount")
