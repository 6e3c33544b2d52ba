package com.obbetro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private fun readName(state: MutableState<String>): String = state.value

private fun readStart(state: MutableState<String>): String = state.value

private fun readFrom(state: MutableState<String>): String = state.value

private fun readTo(state: MutableState<String>): String = state.value

private fun readKind(state: MutableIntState): Int = state.intValue

private fun readCar(state: MutableState<String>): String = state.value

private fun readDays(state: MutableState<String>): String = state.value

private fun readPlanned(state: MutableState<Boolean>): Boolean = state.value

private fun writePlanned(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readNote(state: MutableState<String>): String = state.value

private fun readAllDay(state: MutableState<Boolean>): Boolean = state.value

private fun writeAllDay(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readStates(state: MutableIntState): Int = state.intValue

private fun readPlaces(state: MutableIntState): Int = state.intValue

private fun readBudget(state: MutableState<String>): String = state.value

private fun readRoundTrip(state: MutableState<Boolean>): Boolean = state.value

private fun writeRoundTrip(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSplit(state: MutableState<Boolean>): Boolean = state.value

private fun writeSplit(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCarHired(state: MutableState<Boolean>): Boolean = state.value

private fun writeCarHired(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String?>): String? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Checks the form, then creates the trip or saves the edited one. */
@Suppress("LongParameterList")
private fun save(
    ctx: Ctx, listId: Long, trip: RTrip?, name: MutableState<String>,
    start: MutableState<String>, from: MutableState<String>, to: MutableState<String>,
    kind: MutableIntState, car: MutableState<String>, withCar: Boolean,
    days: MutableState<String>, budget: MutableState<String>, split: MutableState<Boolean>,
    states: MutableIntState, places: MutableIntState, travellers: SnapshotStateList<RTraveller>,
    stops: SnapshotStateList<String>, catInputs: SnapshotStateMap<String, String>,
    extras: Map<String, Double>,
    busy: MutableState<Boolean>, error: MutableState<String?>, onSaved: (Long) -> Unit,
) {
    // Ignores taps while a request is in flight. busy is set before launching and is cleared only
    // on failure, so a second tap never starts a second request.
    if (readBusy(busy)) return
    val tripName = readName(name).trim()
    // Only the message, the first part of the returned pair, is shown.
    RoadPlanMath.tripErrors(tripName, readFrom(from), readTo(to), travellers.size)?.let {
        setError(error, it.first); return
    }
    // A blank budget is allowed and saved as 0. Text that cannot be parsed stops the save.
    if (readBudget(budget).isNotBlank() && CrewMath.parseCents(readBudget(budget)) == null) {
        setError(error, "Type the budget as a number, like 6,000."); return
    }
    val intendedCar = if (withCar) readCar(car).trim() else ""
    val extrasOut = extras.toMutableMap().apply {
        // Form counts and flags go into extras as doubles, with split as 1.0 or 0.0. They
        // overwrite any keys of the same name passed in.
        put("states", readStates(states).toDouble()); put("places", readPlaces(places).toDouble())
        put("kind", readKind(kind).toDouble()); put("split", if (readSplit(split)) 1.0 else 0.0)
    }
    // Start from the trip's existing categories; a blank box drops its category, a number sets it.
    val inputCats = (trip?.cats ?: emptyMap()).toMutableMap()
    for (id in RoadCore.CAT_IDS) {
        val raw = catInputs[id]?.trim().orEmpty()
        // A box that does not parse as money leaves the existing value for that category
        // unchanged. Only a blank box removes it.
        if (raw.isEmpty()) inputCats.remove(id) else CrewMath.parseCents(raw)?.let { inputCats[id] = it }
    }
    val cats = RoadPlanMath.tripCats(inputCats, readKind(kind), intendedCar)
    val base = RTrip(
        id = trip?.id ?: 0, name = tripName, start = readStart(start), from = readFrom(from),
        to = readTo(to), car = if (intendedCar.isEmpty()) "" else intendedCar,
        days = if (withCar) readDays(days).filter { it.isDigit() }.toIntOrNull() else null,
        travellers = travellers.toList(), budget = CrewMath.parseCents(readBudget(budget)) ?: 0L,
        cats = cats, stops = stops.toList(), extras = extrasOut,
        listId = trip?.listId ?: listId, clientId = trip?.clientId,
    )
    writeBusy(busy, true); setError(error, null)
    ctx.scope.launch {
        try {
            if (trip != null) {
                val body = body(base)
                // An edit does not send list_id, so saving never moves the trip to another list.
                body.remove("list_id")
                // With no car intended, car is sent as an explicit null rather than left out of
                // the body.
                if (intendedCar.isEmpty()) body["car"] = null
                RoadApi.saveTrip(ctx, trip.id, body)
                onSaved(trip.id); ctx.toast("Trip saved")
            } else {
                val full = RoadApi.createTrip(ctx, base)
                // After creating, the list is reloaded before the new trip id is reported.
                RoadStore.loadList(ctx, listId)
                onSaved(full.trip.id); ctx.toast("Trip created. Add states and stops next.")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops; only real failures clear busy
            // and show an error. After a cancel, busy stays true.
            if (e is CancellationException) throw e
            writeBusy(busy, false); setError(error, ctx.errText(e))
        }
    }
}

@Composable
private fun TripActionButtons(
    ctx: Ctx, listId: Long, trip: RTrip?,
    name: MutableState<String>, start: MutableState<String>, from: MutableState<String>,
    to: MutableState<String>, kind: MutableIntState, car: MutableState<String>,
    withCar: Boolean, days: MutableState<String>, budget: MutableState<String>,
    split: MutableState<Boolean>, states: MutableIntState, places: MutableIntState,
    travellers: SnapshotStateList<RTraveller>, stops: SnapshotStateList<String>,
    catInputs: SnapshotStateMap<String, String>, extras: Map<String, Double>,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    onDelete: () -> Unit, onSaved: (Long) -> Unit, onCancel: () -> Unit,
) {
    // Delete is offered only for an existing trip the user can plan.
    if (trip != null && trip.canPlan) {
        RowBtn("Delete", BtnKind.Danger, "road-trip-delete") {
            ctx.scope.launch { deleteTrip(ctx, trip, onDelete, listId, onSaved) }
        }
    }
    RowBtn("Cancel", tag = "road-trip-cancel", onClick = onCancel)
    RowBtn(
        if (readBusy(busy)) { if (trip != null) "Saving\u2026" else "Creating\u2026" } else {
            if (trip != null) "Save" else "Create Trip"
        }, BtnKind.Primary, "road-trip-save", !readBusy(busy),
    ) {
        save(
            ctx, listId, trip, name, start, from, to, kind, car, withCar, days, budget,
            split, states, places, travellers, stops,
            catInputs, extras,
            busy, error,
            onSaved)
    }
}
