/*
 * Wraps the road-trip HTTP endpoints as suspend calls on a Ctx. Writes go through c.w with a
 * method, a path and an optional map body, and reads go through c.get and return raw maps.
 * RoadJson turns each write's response into a typed record, which is then merged into the shared
 * RoadStore state. Each store update except the one in setDing comes after c.w returns, so a
 * request that throws leaves the store unchanged.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import java.net.URLEncoder
import java.util.UUID

/**
 * The Road Trips endpoint calls. Write responses are folded into [RoadStore].
 */
object RoadApi {

    /** Client-generated id: "a" + the first 20 hex chars of a random UUID. */
    fun cid(): String = "a" + UUID.randomUUID().toString()
        .replace("-", "").take(20)

    /** POST /api/road-trips — create. */
    suspend fun createTrip(c: Ctx, t: RTrip): RFull {
        val body = t.body().toMutableMap()
        // Keeps the trip's own client id if it has one, and otherwise makes a fresh one with
        // cid().
        body["client_id"] = t.clientId ?: cid()
        val res = c.w("POST", "/api/road-trips", body)
        RoadStore.apply(res)
        return RoadJson.full(res)
    }

    /** PATCH /api/road-trips/:id — save edits. */
    suspend fun saveTrip(c: Ctx, id: Long, fields: MutableMap<String, Any?>): RFull {
        val res = c.w("PATCH", "/api/road-trips/$id", fields)
        RoadStore.apply(res)
        return RoadJson.full(res)
    }

    suspend fun deleteTrip(c: Ctx, id: Long) {
        c.w("DELETE", "/api/road-trips/$id")
        // Removes the trip locally by id once the DELETE has returned. If the deleted trip is the
        // one open in full, it is closed as well.
        RoadStore.trips.value = RoadStore.trips.value.filterNot { it.id == id }
        if (RoadStore.full.value?.trip?.id == id) RoadStore.close()
    }

    suspend fun restoreTrip(c: Ctx, id: Long) {
        val store = RoadStore
        // Unlike the other restore calls, this merges the response into the store but returns
        // nothing to the caller.
        val res = c.w("POST", "/api/road-trips/$id/restore")
        store.apply(res)
    }

    suspend fun finish(c: Ctx, id: Long, undo: Boolean = false): RFull {
        // Sends {"undo": true} only when undoing, and otherwise an empty object.
        val res = c.w("POST", "/api/road-trips/$id/finish",
            if (undo) J.obj("undo" to true) else J.obj())
        RoadStore.apply(res)
        return RoadJson.full(res)
    }

    suspend fun addStop(c: Ctx, tripId: Long, body: MutableMap<String, Any?>): RStop {
        // Fills client_id only when it is missing or null. This writes into the caller's map, so
        // resending the same map reuses the same client id.
        if (body["client_id"] == null) body["client_id"] = cid()
        val res = c.w("POST", "/api/road-trips/$tripId/stops", body)
        // The !! throws if o yields null for the response's "stop" entry, which happens before the
        // store is touched.
        val s = RoadJson.stop(o(res["stop"])!!)
        RoadStore.patchStop(s); return s
    }
    suspend fun patchStop(c: Ctx, id: Long, body: MutableMap<String, Any?>): RStop {
        val res = c.w("PATCH", "/api/trip-stops/$id", body)
        val s = RoadJson.stop(o(res["stop"])!!)
        RoadStore.patchStop(s); return s
    }
    suspend fun deleteStop(c: Ctx, id: Long) {
        // The stop is dropped from the store only after the DELETE succeeds.
        c.w("DELETE", "/api/trip-stops/$id"); RoadStore.dropStop(id)
    }
    suspend fun restoreStop(c: Ctx, id: Long): RStop {
        val res = c.w("POST", "/api/trip-stops/$id/restore")
        val s = RoadJson.stop(o(res["stop"])!!)
        RoadStore.patchStop(s); return s
    }

    suspend fun addExpense(c: Ctx, tripId: Long, body: MutableMap<String, Any?>): RExpense {
        // Uses the same client_id fill as addStop, with the same mutation of the caller's map.
        if (body["client_id"] == null) body["client_id"] = cid()
        val res = c.w("POST", "/api/road-trips/$tripId/expenses", body)
        val e = RoadJson.expense(o(res["expense"])!!)
        RoadStore.patchExpense(e); return e
    }
    suspend fun patchExpense(c: Ctx, id: Long, body: MutableMap<String, Any?>): RExpense {
        val res = c.w("PATCH", "/api/trip-expenses/$id", body)
        val e = RoadJson.expense(o(res["expense"])!!)
        RoadStore.patchExpense(e); return e
    }
    suspend fun deleteExpense(c: Ctx, id: Long) {
        c.w("DELETE", "/api/trip-expenses/$id"); RoadStore.dropExpense(id)
    }
    suspend fun restoreExpense(c: Ctx, id: Long): RExpense {
        val res = c.w("POST", "/api/trip-expenses/$id/restore")
        val e = RoadJson.expense(o(res["expense"])!!)
        RoadStore.patchExpense(e); return e
    }

    /** POST /api/trip-photos — `data` is the JPEG as a data URL; returns the new photo's id. */
    suspend fun uploadPhoto(c: Ctx, jpegBase64: String, tripId: Long?): Long {
        // Wraps the base64 text in a JPEG data URL. trip_id may be null, leaving the photo
        // unattached to a trip.
        val res = c.w("POST", "/api/trip-photos",
            J.obj("data" to "data:image/jpeg;base64,$jpegBase64",
                "trip_id" to tripId))
        // The response must carry an id, or the !! throws.
        return long_(res["id"])!!
    }

    /** Full URL of a stored trip photo. */
    fun photoUrl(c: Ctx, id: Long) = "${c.app.api.base}/api/trip-photos/$id"

    /**
     * Unlike stops and expenses, no client_id is added here, so the body is sent exactly as the
     * caller built it.
     */
    suspend fun addMemory(c: Ctx, body: MutableMap<String, Any?>): RMemory {
        val res = c.w("POST", "/api/trip-memories", body)
        val m = RoadJson.memory(o(res["memory"])!!)
        RoadStore.patchMemory(m); return m
    }
    suspend fun patchMemory(c: Ctx, id: Long, body: MutableMap<String, Any?>): RMemory {
        val res = c.w("PATCH", "/api/trip-memories/$id", body)
        val m = RoadJson.memory(o(res["memory"])!!)
        RoadStore.patchMemory(m); return m
    }
    suspend fun deleteMemory(c: Ctx, id: Long) {
        c.w("DELETE", "/api/trip-memories/$id"); RoadStore.dropMemory(id)
    }
    suspend fun restoreMemory(c: Ctx, id: Long): RMemory {
        val res = c.w("POST", "/api/trip-memories/$id/restore")
        val m = RoadJson.memory(o(res["memory"])!!)
        RoadStore.patchMemory(m); return m
    }

    /** GET — the raw settle payload. */
    suspend fun settle(c: Ctx, id: Long): Map<String, Any?> = c.get("/api/road-trips/$id/settle")

    /** GET — the raw report payload. */
    suspend fun report(c: Ctx, id: Long): Map<String, Any?> = c.get("/api/road-trips/$id/report")

    /** Path of the trip's report PDF. */
    fun pdfPath(id: Long) = "/api/road-trips/$id/report.pdf"

    suspend fun home(c: Ctx): Map<String, Any?> = c.get("/api/road-trips-home")
    suspend fun log(c: Ctx): Map<String, Any?> = c.get("/api/road-trips-log")

    /** GET /api/road-trips-geocode?q= — the `results` list. */
    suspend fun geocode(c: Ctx, q: String): List<Map<String, Any?>> {
        // Encodes the query as UTF-8 form text. For example, "San José" becomes "San+Jos%C3%A9".
        val res = c.get("/api/road-trips-geocode?q=" + URLEncoder.encode(q, "UTF-8"))
        return jobjs(res["results"])
    }

    /** GET /api/road-trips-where?lat&lng */
    suspend fun where(c: Ctx, lat: Double, lng: Double): Map<String, Any?> =
        c.get("/api/road-trips-where?lat=$lat&lng=$lng")

    suspend fun setDing(c: Ctx, on: Boolean) {
        // The store flag changes before the PUT is sent. If the request throws, the local value
        // stays set to on, unlike the other writes, which update the store only after success.
        RoadStore.ding.value = on
        c.w("PUT", "/api/me/trip-ding", J.obj("ding" to on))
    }
}
