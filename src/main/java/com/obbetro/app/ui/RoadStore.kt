package com.obbetro.app.ui

import androidx.compose.runtime.mutableStateOf
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.util.concurrent.CancellationException

/**
 * Process-wide road-trip state. [trips]/[memories]/[today] mirror GET /api/road-trips?list_id;
 * [full] drives the trip-detail screen; [ding] caches the user's trip_ding setting.
 */
object RoadStore {

    val trips = mutableStateOf<List<RTrip>>(emptyList())
    val memories = mutableStateOf<List<RMemory>>(emptyList())
    /** Server "today"; defaults to the local day until the first load. */
    val today = mutableStateOf(RoadCore.localDay())
    val loadedList = mutableStateOf<Long?>(null)

    /** The open trip with its stops, expenses and memories — null when no trip is open. */
    val full = mutableStateOf<RFull?>(null)
    /** Trip ding enabled, from the session user's trip_ding setting. */
    val ding = mutableStateOf(true)

    /** Error text of the last failed load. */
    val error = mutableStateOf<String?>(null)

    /** GET /api/road-trips?list_id → [trips]/[memories]/[today]. */
    suspend fun loadList(c: Ctx, listId: Long) {
        try {
            val r = c.get("/api/road-trips?list_id=$listId") as Map<String, Any?>
            val (ts, ms) = RoadJson.list(r)
            trips.value = ts
            memories.value = ms
            // When the server sends no usable "today", the previous value is kept.
            r["today"].s()?.let { today.value = it }
            // Set only after a successful load, so a failed load leaves the previous list id and
            // mirrors in place.
            loadedList.value = listId
            error.value = null
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine stops instead of showing a
            // cancelled load as an error.
            if (e is CancellationException) throw e
            error.value = c.errText(e)
        }
        // false, 0 or 0.0 turn the ding off; any other value turns it on.
        c.app.session.user?.get("trip_ding")?.let { ding.value = !(it == false || it == 0 || it == 0.0) }
    }

    /** GET /api/road-trips/{id} → [full]. Returns the opened trip for the caller, null on failure. */
    suspend fun open(c: Ctx, tripId: Long): RFull? {
        return try {
            apply(c.get("/api/road-trips/$tripId") as Map<String, Any?>)
            // If the payload had no "trip", [apply] changed nothing, so this returns whatever trip
            // was already open, or null.
            full.value
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // On failure the open trip in [full] is left as it was.
            error.value = c.errText(e); null
        }
    }

    /** Re-fetch the open trip and apply it. */
    suspend fun reload(c: Ctx) {
        // With no trip open, nothing is requested.
        val id = full.value?.trip?.id ?: return
        open(c, id)
    }

    /** Apply a trip payload → [full] + list mirror. Payloads without a "trip" object are ignored. */
    fun apply(o: Map<String, Any?>) {
        o["trip"].o() ?: return
        val f = RoadJson.full(o)
        full.value = f
        // A listed trip is replaced but keeps its list totals; a trip not listed yet is prepended.
        val mapped = trips.value.map { if (it.id == f.trip.id) f.trip.copy(totals = it.totals) else it }
        trips.value = if (mapped.any { it.id == f.trip.id }) mapped else listOf(f.trip) + mapped
    }

    fun close() { full.value = null }

    // ── Patches: replace the item with the same id in the open trip, or append it ─────────

    fun patchStop(s: RStop) {
        val f = full.value ?: return
        // A replaced stop keeps its position; a new one goes last.
        val stops = if (f.stops.any { it.id == s.id }) f.stops.map { if (it.id == s.id) s else it }
            else f.stops + s
        full.value = f.copy(stops = stops)
    }
    fun dropStop(id: Long) {
        val f = full.value ?: return
        full.value = f.copy(stops = f.stops.filter { it.id != id })
    }
    fun patchExpense(e: RExpense) {
        val f = full.value ?: return
        val exps = if (f.expenses.any { it.id == e.id }) f.expenses.map { if (it.id == e.id) e else it }
            else f.expenses + e
        full.value = f.copy(expenses = exps)
    }
    fun dropExpense(id: Long) {
        val f = full.value ?: return
        full.value = f.copy(expenses = f.expenses.filter { it.id != id })
    }
    fun patchMemory(m: RMemory) {
        // The open trip's memories when the memory belongs to it, and always the list's memories.
        full.value?.let { f ->
            if (m.tripId == f.trip.id) {
                val ms = if (f.memories.any { it.id == m.id }) f.memories.map { if (it.id == m.id) m else it }
                    else f.memories + m
                full.value = f.copy(memories = ms)
            }
        }
        // A memory not listed yet goes to the front of the list mirror but to the end of the open
        // trip's memories.
        memories.value = if (memories.value.any { it.id == m.id }) memories.value.map { if (it.id == m.id) m else it }
            else listOf(m) + memories.value
    }
    fun dropMemory(id: Long) {
        full.value?.let { f -> full.value = f.copy(memories = f.memories.filter { it.id != id }) }
        memories.value = memories.value.filter { it.id != id }
    }
}
