// Stand-in for the app's real backend, used for development and tests.
// The shopping trips and stores.
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.num
import com.obbetro.shared.truthy
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

private fun Store.stores(): Table = t("stores")
private fun Store.shopTrips(): Table = t("shop_trips")

/** A suggested store must be this close (metres). */
private const val NEAR_M = 300.0

/** Metres between two points (haversine). */
private fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
    val h = sin(dLat / 2).let { it * it } + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).let { it * it }
    return 2 * r * atan2(sqrt(h), sqrt(1 - h))
}

private fun Store.houseStores(user: Row): List<Row> = stores().all { long_(it["household_id"]) == long_(user["household_id"]) }

/** A trip as the client reads it: its store, and its lists with whether the reader may add to them. */
private fun Store.tripView(t: Row, user: Row): Row = Store.pub(t)!!.apply {
    put("store", stores().live(t["store_id"])?.let { J.obj("id" to it["id"], "name" to it["name"]) })
    put("shopper_name", users.any(t["shopper_id"])?.get("display_name"))
    put("lists", (a(t["list_ids"]) ?: mutableListOf()).mapNotNull { lists.live(it) }.filter { roleOf(it, user) != null }.map {
        J.obj("id" to it["id"], "name" to it["name"], "can_write" to (roleOf(it, user) != "viewer"))
    }.toMutableList())
}

/** The trip at the path if the caller sees one of its lists; [shopper] asks for the caller's own trip. */
private fun Req.trip(shopper: Boolean = false): Row {
    val t = store.shopTrips().live(id()) ?: fail(404, "Trip not found")
    if ((a(t["list_ids"]) ?: mutableListOf()).mapNotNull { store.lists.live(it) }.none { store.roleOf(it, me) != null }) fail(404, "Trip not found")
    if (shopper && long_(t["shopper_id"]) != uid) fail(403, "Only the shopper can do that.")
    return t
}

/** Everyone who sees the trip's lists hears of it. */
private fun Store.tripChange(t: Row, event: String) {
    val aud = (a(t["list_ids"]) ?: mutableListOf()).mapNotNull { long_(it) }.flatMap { audience(it) }.toSet()
    change(event, J.obj("id" to t["id"]), aud)
}

fun Router.shopRoutes() {
    get("/api/stores") { r -> J.obj("stores" to r.store.houseStores(r.me).map { Store.pub(it) }.toMutableList()) }
    post("/api/stores") { r ->
        val name = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Type the store name") }
        val row = r.store.stores().create(r.uid, r.str("client_id"), J.obj("household_id" to r.me["household_id"], "name" to name,
            "lat" to num(r.body["lat"]), "lng" to num(r.body["lng"]), "nam" to name, "adr" to r.str("adr")))
        J.obj("store" to Store.pub(row))
    }
    // The nearest saved store with a location, when one is close enough.
    post("/api/stores/suggest") { r ->
        val lat = num(r.body["lat"]) ?: fail(400, "Where are you?"); val lng = num(r.body["lng"]) ?: fail(400, "Where are you?")
        val near = r.store.houseStores(r.me).mapNotNull { s ->
            val a = num(s["lat"]); val b = num(s["lng"])
            if (a == null || b == null) null else s to meters(lat, lng, a, b)
        }.filter { it.second <= NEAR_M }.minByOrNull { it.second }
        J.obj("suggestion" to near?.let { (s, m) -> J.obj("id" to s["id"], "name" to s["name"], "meters" to m.roundToLong()) })
    }

    get("/api/me/trip-recipients") { r -> J.obj("user_ids" to (a(r.me["trip_recipients"]) ?: mutableListOf())) }
    put("/api/me/trip-recipients") { r ->
        val house = r.store.householdOf(r.me).mapNotNull { long_(it["id"]) }.toSet()
        r.me["trip_recipients"] = (a(r.body["user_ids"]) ?: fail(400, "user_ids needed")).mapNotNull { long_(it) }.filter { it in house && it != r.uid }.distinct().toMutableList()
        r.store.accountChange(r.me, "user.updated")
        J.obj("ok" to true, "user_ids" to r.me["trip_recipients"])
    }

    post("/api/trips") { r ->
        val s = r.store
        val ids = (a(r.body["list_ids"]) ?: mutableListOf()).mapNotNull { long_(it) }.distinct()
        if (ids.isEmpty()) fail(400, "Pick at least one list")
        for (id in ids) {
            val l = s.lists.live(id)?.takeIf { s.roleOf(it, r.me) != null } ?: fail(404, "List not found")
            if (s.roleOf(l, r.me) == "viewer") fail(403, "You can only view this list.")
            if (truthy(l["archived"])) fail(400, "That list is archived")
        }
        val store = long_(r.body["store_id"])?.let { sid -> s.stores().live(sid)?.takeIf { long_(it["household_id"]) == long_(r.me["household_id"]) } ?: fail(404, "Store not found") }
        val t = s.shopTrips().create(r.uid, r.str("client_id"), J.obj("shopper_id" to r.uid, "list_ids" to ids.toMutableList(),
            "store_id" to store?.get("id"), "started_at" to s.isoNow(), "ended_at" to null))
        s.tripChange(t, "trip.started")
        J.obj("trip" to s.tripView(t, r.me))
    }
    get("/api/trips/active") { r ->
        val s = r.store
        J.obj("trips" to s.shopTrips().all { it["ended_at"] == null && (a(it["list_ids"]) ?: mutableListOf()).mapNotNull { l -> s.lists.live(l) }.any { l -> s.roleOf(l, r.me) != null } }
            .map { s.tripView(it, r.me) }.toMutableList())
    }
    get("/api/trips/{id}") { r -> J.obj("trip" to r.store.tripView(r.trip(), r.me)) }
    post("/api/trips/{id}/end") { r ->
        val t = r.trip(shopper = true)
        if (t["ended_at"] == null) { t["ended_at"] = r.store.isoNow(); r.store.tripChange(t, "trip.ended") }
        J.obj("ok" to true, "trip" to r.store.tripView(t, r.me))
    }
    // Restarting starts a fresh trip on the same lists and store.
    post("/api/trips/{id}/restart") { r ->
        val s = r.store
        val old = r.trip(shopper = true)
        val t = s.shopTrips().create(r.uid, null, J.obj("shopper_id" to r.uid, "list_ids" to J.clone(old["list_ids"]),
            "store_id" to old["store_id"], "started_at" to s.isoNow(), "ended_at" to null, "restart_of" to old["id"]))
        if (old["ended_at"] == null) old["ended_at"] = s.isoNow()
        s.tripChange(t, "trip.started")
        J.obj("ok" to true, "trip" to s.tripView(t, r.me))
    }
}
