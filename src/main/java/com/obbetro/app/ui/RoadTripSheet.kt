/*
 * Builds the Compose sheet for creating or editing a road trip, along with the smaller sheets and
 * helpers it relies on. RoadTripSheet seeds one remembered state object per form field from the
 * trip, or from defaults for a new trip. It hands those objects to the form body and to
 * TripActionButtons, and save reads them at tap time, validates them, and launches the create or
 * update call on ctx.scope. The busy and error states are shared between the button row and save,
 * so the primary button's label and enabled flag follow the request. RoadAddRegionSheet and
 * RoadGoalSheet edit a saved trip's regions and goals directly.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import com.obbetro.shared.num
import java.time.LocalDate
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.DirectionsBoat
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Train
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType

/** Labelled row with minus and plus buttons; the value stays within [min]..[max]. */
@Composable
fun RpStepper(
    label: String,
    v: Int,
    min: Int,
    max: Int,
    tag: String,
    on: (Int) -> Unit,
) {
    // The palette supplies the row's colours. Both buttons report a new value through on and never
    // change v themselves, so the caller owns the count.
    val t = localPalette.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag(tag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = t.text,
            modifier = Modifier.weight(1f),
        )
        // Clamped at min, so a press at the bottom still calls on with the same value. For
        // example, min 1 and v 1 gives on(1).
        IconButton(
            onClick = { on(kotlin.math.max(min, v - 1)) },
            modifier = Modifier.testTag("$tag-minus"),
        ) {
            Icon(Icons.Outlined.Remove, "Fewer $label", tint = t.text)
        }
        // The number gets at least 28dp of width.
        Text(
            "$v",
            color = t.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.widthIn(min = 28.dp),
        )
        // Clamped at max. With max 60, v 60 gives on(60); with v 80, which is already past max, it
        // gives on(60) as well.
        IconButton(
            onClick = { on(kotlin.math.min(max, v + 1)) },
            modifier = Modifier.testTag("$tag-plus"),
        ) {
            Icon(Icons.Outlined.Add, "More $label", tint = t.text)
        }
    }
}

/**
 * Shows the label above a full-width button. An empty v shows "Pick a Day"; any other v is passed
 * through RP.dlabel for the button text.
 */
@Composable
internal fun DateBtn(
    label: String,
    v: String,
    tag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        RpLbl(label)
        RowBtn(
            if (v.isEmpty()) "Pick a Day" else RP.dlabel(v),
            tag = tag,
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick,
        )
    }
}

// Builds the road-trip sheet: it reads the trip and signed-in user, keeps the
// editable form state, and lays out the header, the action row, and the region picker.
// The pieces it lays out:
//   TripActionButtons (below): Delete, Cancel and Save / Create Trip, which validates and saves.
//   ColumnScope.RoadTripSheetColumn (RoadTripSheetKt.kt): the form body.
@Composable
fun RoadTripSheet(c: Ctx, listId: Long, trip: RTrip?, onClose: () -> Unit, onSaved: (Long) -> Unit, onDeleted: () -> Unit) {
    // The user record comes from the first component of c.load for key "vacme" and "/api/me". If
    // the response has no "user", the session user is used.
    val palette = LocalPalette.current
    val me = c.load("vacme", "/api/me").component1()
    val meUser = o(me?.get("user")) ?: c.app.session.user
    // For a new trip, today seeds the start day and the end day six days later, by way of
    // RoadCore.addDays.
    val today = RoadStore.today.value
    // A new trip has no goals, so every goal-based default below falls through to its literal
    // value.
    val iniGoals = trip?.goals ?: emptyMap<String, Double>()

    // The remembers have no keys, so each field is seeded once when the sheet is first composed
    // and is not reseeded if trip changes while it stays shown.
    val name = remember { mutableStateOf(trip?.name ?: "") }
    val emoji = remember { mutableStateOf(trip?.emoji ?: "car") }
    val startDay = remember { mutableStateOf(trip?.startDay ?: today) }
    val endDay = remember { mutableStateOf(trip?.endDay ?: RoadCore.addDays(today, 6)) }

    val kind = remember { mutableIntStateOf(iniGoals["kind"]?.toInt() ?: 0) }
    // Only a new trip is prefilled with a car and a range. An edited trip without them shows empty
    // boxes.
    val car = remember { mutableStateOf(trip?.car ?: (if (trip == null) "Tesla Model Y" else "")) }
    val carRange = remember { mutableStateOf(trip?.carRange?.toString() ?: (if (trip == null) "327" else "")) }

    // Both flags start false and are handed to the form body as carChangeState and showIconsState.
    val splitConflict = remember { mutableStateOf(false) }; val warnConflict = remember { mutableStateOf(false) }

    val travellers = remember { mutableStateListOf<RTraveller>().also { it.addAll(trip?.travellers ?: emptyList()) } }
    // Collects user ids already on the trip. It takes userId, or else parses a "u" key, so "u42"
    // gives 42 while guest "g…" keys give null. The signed-in user's id is added as well. These
    // ids go to HidePeopleRules.pickable with the signed-in user plus members, deduplicated by id,
    // with entries lacking an id dropped.
    val usedIds: List<Long> = (trip?.travellers ?: emptyList()).mapNotNull { t -> t.userId ?: (if (t.k.startsWith("u")) t.k.drop(1).toLongOrNull() else null) } + listOfNotNull(long_(meUser?.get("id")))
    val people = HidePeopleRules.pickable((listOfNotNull(meUser) + jobjs(me?.get("members"))).distinctBy { long_(it["id"]) }.filter { long_(it["id"]) != null }, usedIds)
    // Adds the signed-in user as the first traveller of a new trip.
    LaunchedEffect(meUser) { if (trip == null && travellers.isEmpty()) meUser?.let { u -> val mid = long_(u["id"]); travellers.add(RTraveller("u$mid", s(u["display_name"]) ?: s(u["name"]) ?: "Me", "adult", null, mid)) } }

    val travellerInput = remember { mutableStateOf("") }
    val showTravellersDup = remember { mutableStateOf(false) }

    // Target count of regions. It uses the saved "states" goal when above 0, else the number of
    // regions when above 0, else 3 for a new trip and 1 for an edited one. A trip with no goals
    // and regions [A, B] gets 2.
    val states = remember { mutableIntStateOf(iniGoals["states"]?.toInt()?.takeIf { it > 0 } ?: trip?.regions?.size?.takeIf { it > 0 } ?: (if (trip == null) 3 else 1)) }
    val places = remember { mutableIntStateOf(iniGoals["places"]?.toInt()?.takeIf { it > 0 } ?: 3) }

    // Money is shown as text through CrewMath.amountText. A budget of 0 or less shows an empty
    // box.
    val budget = remember { mutableStateOf(trip?.budget?.takeIf { it > 0 }?.let { CrewMath.amountText(it) } ?: "") }
    // Only categories with a non-null amount get a text box value.
    val cats = remember { mutableStateMapOf<String, String>().also { m -> trip?.cats?.forEach { (k, v) -> if (v != null) m[k] = CrewMath.amountText(v) } } }
    val budOverflow = remember { mutableStateOf(false) }
    // The split goal is stored as a number. A missing value means on, 0.0 means off, and any other
    // value means on.
    val splitOn = remember { mutableStateOf(iniGoals["split"]?.let { it != 0.0 } ?: true) }

    var regions = remember { mutableStateListOf<String>().also { it.addAll(trip?.regions ?: emptyList()) } }
    val showRegionPicker = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    // Decides whether the car name and range apply. save receives this as withCar.
    val road = RoadPlanMath.isRoad(kind.intValue)

    val title = if (trip != null) "Edit Trip" else "New Trip"
    // Two-region sheet via AtSheet.
    val header: @Composable ColumnScope.() -> Unit = {
        FormError(err.value, "road-trip-err")
        BtnRow(Modifier.fillMaxWidth()) { TripActionButtons(ctx = c, listId = listId, trip = trip, name = name, start = emoji, from = startDay, to = endDay, kind = kind, car = car, withCar = road, days = carRange, budget = budget, split = splitOn, states = states, places = places, travellers = travellers, stops = regions, catInputs = cats, extras = iniGoals, busy = saving, error = err, onDelete = onDeleted, onSaved = onSaved, onCancel = onClose) }
    }
    // The form body receives the same state objects that save later reads, so edits made in the
    // body reach save without any copying.
    val content: @Composable ColumnScope.() -> Unit = {
        RoadTripSheetColumn(hasCar = road, palette = palette, regions = regions, trip = trip, cats = cats, showIconsState = warnConflict, tripIconState = emoji, tripNameState = name, errorState = err, startState = startDay, endState = endDay, modeState = kind, carNameState = car, carRangeState = carRange, carChangeState = splitConflict, mapGuests = people, guestsState = travellers, showGuestsState = showTravellersDup, guestNameState = travellerInput, addRegionState = showRegionPicker, stateCountState = states, placesState = places, budgetState = budget, showBudgetState = budOverflow, splitState = splitOn)
    }
    // AtSheet takes the title, a test tag, the close callback, and the header and content slots
    // built above.
    AtSheet(title, "road-tripsheet", onClose, header, content)
    // The picker is drawn over the sheet while its flag is set. It gets a copy of the chosen
    // regions so those are not offered again. A pick appends the code and closes the picker.
    if (showRegionPicker.value) RoadRegionPicker(have = regions.toList(), onClose = { showRegionPicker.value = false }, onPick = { code -> regions.add(code); showRegionPicker.value = false })
}

/**
 * These one-line accessors read or write the state objects. A read inside a composable, such as
 * readBusy in TripActionButtons, makes that composable recompose when the value changes.
 */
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

private fun setError(state: MutableState<String?>, value: String?) { state.value = value }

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
    extras: Map<String, Double?>,
    busy: MutableState<Boolean>, error: MutableState<String?>, onSaved: (Long) -> Unit,
) {
    // A second tap while a request is running does nothing.
    if (readBusy(busy)) return
    val tripName = readName(name).trim()
    // tripErrors checks the name, both days and the traveller count. Only the first element of its
    // result is shown.
    RoadPlanMath.tripErrors(tripName, readFrom(from), readTo(to), travellers.size)?.let {
        setError(error, it.first); return
    }
    // A blank budget is allowed and saves as 0. Text that CrewMath.parseCents cannot read blocks
    // the save.
    if (readBudget(budget).isNotBlank() && CrewMath.parseCents(readBudget(budget)) == null) {
        setError(error, "Type the budget as a number, like 6,000."); return
    }
    // When the trip kind has no car, the car name is dropped even if the box still holds text.
    val intendedCar = if (withCar) readCar(car).trim() else ""
    // Works on a copy, so the trip's own goals map is untouched. Keys other than the four written
    // here carry over unchanged. A split turned off is written as 0.0.
    val extrasOut = extras.toMutableMap().apply {
        put("states", readStates(states).toDouble()); put("places", readPlaces(places).toDouble())
        put("kind", readKind(kind).toDouble()); put("split", if (readSplit(split)) 1.0 else 0.0)
    }
    // Start from the trip's existing categories; a blank box drops its category, a number sets it.
    val inputCats = (trip?.cats ?: emptyMap()).toMutableMap()
    // Only the ids in RoadCore.CAT_IDS are touched, so any other saved category passes through.
    // Text that does not parse leaves the existing amount in place; for example, a saved 5000 with
    // input "abc" stays 5000.
    for (id in RoadCore.CAT_IDS) {
        val raw = catInputs[id]?.trim().orEmpty()
        if (raw.isEmpty()) inputCats.remove(id) else CrewMath.parseCents(raw)?.let { inputCats[id] = it }
    }
    // The final categories also depend on the kind and on whether a car name is set.
    val cats = RoadPlanMath.tripCats(inputCats, readKind(kind), intendedCar)
    // A new trip gets id 0. The emoji is read from the start state, which RoadTripSheet fills with
    // the icon choice. The range keeps digits only, so "3,27" gives 327 and an empty box gives
    // null.
    val base = RTrip(
        id = trip?.id ?: 0, name = tripName, emoji = readStart(start), startDay = readFrom(from),
        endDay = readTo(to), car = if (intendedCar.isEmpty()) "" else intendedCar,
        carRange = if (withCar) readDays(days).filter { it.isDigit() }.toIntOrNull() else null,
        travellers = travellers.toList(), budget = CrewMath.parseCents(readBudget(budget)) ?: 0L,
        cats = cats, regions = stops.toList(), goals = extrasOut,
        listId = trip?.listId ?: listId, clientId = trip?.clientId,
    )
    // Setting busy before the launch disables the button and switches its label on the very next
    // recomposition.
    writeBusy(busy, true); setError(error, null)
    ctx.scope.launch {
        try {
            if (trip != null) {
                // When editing, list_id is removed from the body, and car is sent as an explicit
                // null instead of the empty string that base holds.
                val body = base.body().toMutableMap()
                body.remove("list_id")
                if (intendedCar.isEmpty()) body["car"] = null
                RoadApi.saveTrip(ctx, trip.id, body)
                // onSaved runs before the toast and receives the existing id.
                onSaved(trip.id); ctx.toast("Trip saved")
            } else {
                // Creating uses the id returned in the response, after the list is reloaded
                // through RoadStore.loadList.
                val full = RoadApi.createTrip(ctx, base)
                RoadStore.loadList(ctx, listId)
                onSaved(full.trip.id); ctx.toast("Trip created. Add states and stops next.")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still ends as cancelled rather than
            // showing an error. busy is reset only on this failure path and stays true after a
            // success.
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
    catInputs: SnapshotStateMap<String, String>, extras: Map<String, Double?>,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    onDelete: () -> Unit, onSaved: (Long) -> Unit, onCancel: () -> Unit,
) {
    // Delete appears only for a saved trip whose canPlan is true. The delete and undo flow runs in
    // ctx.scope.
    if (trip != null && trip.canPlan) {
        RowBtn("Delete", BtnKind.Danger, "road-trip-delete") {
            ctx.scope.launch { deleteTripAndUndo(ctx, trip, onDelete, listId, onSaved) }
        }
    }
    RowBtn("Cancel", tag = "road-trip-cancel", onClick = onCancel)
    RowBtn(
        if (readBusy(busy)) { if (trip != null) "Saving\u2026" else "Creating\u2026" } else {
            if (trip != null) "Save" else "Create Trip"
        }, BtnKind.Primary, "road-trip-save", !readBusy(busy),
    ) {
        // The state objects themselves are passed, so save reads whatever the fields hold at the
        // moment of the tap.
        save(
            ctx, listId, trip, name, start, from, to, kind, car, withCar, days, budget,
            split, states, places, travellers, stops,
            catInputs, extras,
            busy, error,
            onSaved)
    }
}

// This file holds part of the RoadTripSheet screen: the trip icon picker, the trip date
// range picker and the edits to the traveller list and guest entry.
@Composable
internal fun FlowRowScope.IconGrid(
    p: Palette,
    preset: MutableState<String>,
    pickerOpen: MutableState<Boolean>
) {
    // Draws one 44dp tile for each entry in TRIP_ICONS. The tile matching preset uses the accent
    // fill and accent text colour. A tap stores the name and closes the picker.
    RoadPlanMath.TRIP_ICONS.forEach { name ->
        Box(
            Modifier.size(44.dp).clip(chamfer6)
                .background(if (preset.value == name) p.accentFill else p.card)
                .border(1.dp, p.line, chamfer6)
                .clickable {
                    preset.value = name
                    pickerOpen.value = false
                }.testTag("road-trip-icon-$name"),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                RP.icon(name), name,
                tint = if (preset.value == name) p.onAccentFill else p.text
            )
        }
    }
}

/** Opens the range picker for the trip dates and stores the picked start and end. */
internal fun pickTripDates(
    today: LocalDate,
    startText: MutableState<String>,
    endText: MutableState<String>,
    err: MutableState<String?>,
    returning: Boolean
) {
    // The allowed range runs from the first day of the year ten years before today to ten years
    // after today. The returning flag is passed through as-is.
    DatePick.pickRange(
        "Trip Dates", startText.value, endText.value, returning,
        DatePickRules.Kind.ANY, today.minusYears(10).withDayOfYear(1),
        today.plusYears(10), "Leave", "Back"
    ) { s, e ->
        startText.value = s
        // Both days are stored together, and any earlier error is cleared.
        endText.value = e
        err.value = null
    }
}

/** Removes a traveller, or adds one while the list holds fewer than 12. */
internal fun updateTravellers(
    remove: Boolean,
    draft: SnapshotStateList<RTraveller>,
    k: String,
    u: Map<String, Any?>,
    isKids: Boolean,
    freeSeats: Long,
    err: MutableState<String?>
) {
    // Removal matches by key, or by a userId equal to freeSeats, which is the same value the add
    // branch stores in that position.
    if (remove) {
        draft.removeAll {
            // Matches by key, or by the same user id when the entry has one.
            it.k == k || (it.userId != null && it.userId == freeSeats)
        }
    } else if (draft.size < 12) {
        val category = if (isKids) "kid" else "adult"
        draft.add(RTraveller(
            k, s(u["display_name"]) ?: s(u["name"]) ?: "",
            category, num(u["age"])?.toInt(), freeSeats
        ))
    }
    // The error is cleared even when the list was full and nothing was added.
    err.value = null
}

internal fun addGuest(
    draft: SnapshotStateList<RTraveller>,
    addingGuest: MutableState<Boolean>,
    guestName: MutableState<String>,
    err: MutableState<String?>
) {
    // A blank name or a full list returns early, leaving the input, the open flag and the error as
    // they were.
    val n = guestName.value.trim()
    if (n.isEmpty() || draft.size >= 12) return
    // The "g" key prefix keeps guests out of the user-id parsing done when RoadTripSheet builds
    // usedIds.
    draft.add(RTraveller("g${RoadApi.cid()}", n, "guest"))
    guestName.value = ""
    addingGuest.value = false
    err.value = null
}

/** Moves the entry at [index] one place down the list. */
private fun swapWithNext(
    index: Int, draft: SnapshotStateList<String>, k: String
) {
    // The element at index is removed and k is inserted one place later, so k should be the entry
    // at index. For example, [A, B, C] with index 0 and k A gives [B, A, C]. The last entry stays
    // put.
    if (index < draft.lastIndex) {
        draft.removeAt(index); draft.add(index + 1, k)
    }
}

@Composable
fun RoadRegionPicker(have: List<String>, onClose: () -> Unit, onPick: (String) -> Unit) {
    val p = localPalette.current
    var q by remember { mutableStateOf("") }
    AtSheet("Add a State or Country", "road-regionsheet", onClose) {
        RpField(q, { q = it }, tag = "road-region-q", placeholder = "State, province or country", maxLength = 60, icon = Icons.Outlined.Search)
        // The query is trimmed and lowercased once. An empty query lists every region that is not
        // already chosen.
        val nq = q.trim().lowercase()
        // Regions not yet in the trip whose name contains the query, or whose code equals it; at most 12
        val items = RoadCore.STATES.entries.filter { e ->
            e.key !in have &&
                (nq.isEmpty() || e.value.lowercase().contains(nq) || e.key.lowercase() == nq)
        }.take(12)
        // At most 12 rows, in the map's iteration order. A query that equals a code, ignoring
        // case, also matches that code.
        for (e in items) {
            Row(
                Modifier.fillMaxWidth().clip(Chamfer6).clickable { onPick(e.key) }
                    .testTag("road-region-${e.key}").padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Regions without an entry in STATE_ICON use the "pin" icon.
                val icon = RP.icon(RoadCore.STATE_ICON[e.key] ?: "pin")
                Icon(icon, null, tint = p.accent)
                Spacer(Modifier.width(10.dp))
                Column(horizontalAlignment = Alignment.Start) { Text(e.value, color = p.text, fontWeight = FontWeight.Bold); RpMut(e.key, size = 12) }
            }
        }
        // Shown when the filter leaves nothing, for example when every region is already in have.
        if (items.isEmpty()) RpMut("No match.")
        RpHint("Regions can be US states, Canadian provinces or whole countries, mixed in one trip.")
    }
}

@Composable
fun RoadAddRegionSheet(c: Ctx, t: RTrip, onClose: () -> Unit, onAdded: (String) -> Unit) {
    // Regions already on the trip are hidden from the list. The picker's own close is not called
    // on a pick; saveAddedRegion receives onClose.
    val have = t.regions
    RoadRegionPicker(have = have, onClose = onClose, onPick = { code ->
        c.scope.launch {
            // Adds the region to the trip's regions, then closes and reports it.
            saveAddedRegion(c, t, code, onClose, onAdded)
        }
    })
}

@Composable
fun RoadGoalSheet(c: Ctx, t: RTrip, onClose: () -> Unit) {
    // Defaults follow RoadTripSheet, except the last fallback is 1. A value stored under "states"
    // must be a Double or null for this cast to succeed.
    var states by remember {
        mutableIntStateOf(((t.goals["states"] as Double?)?.toInt()?.takeIf { it > 0 } ?: t.regions.size.takeIf { it > 0 } ?: 1))
    }
    var places by remember { mutableIntStateOf(((t.goals["places"] as Double?)?.toInt()?.takeIf { it > 0 } ?: 3)) }
    val budgetState = remember { mutableStateOf(if (t.budget > 0) CrewMath.amountText(t.budget) else "") }
    // budget is delegated from budgetState, so typing updates the same object that saveRoadGoal
    // receives.
    var budget by budgetState
    AtSheet("Trip Goal", "road-goalsheet", onClose, footer = {
        RowBtn("Done", BtnKind.Primary, "road-goal-done", modifier = Modifier.fillMaxWidth()) {
            // Copies the goals, then overwrites states and places with the stepper values as Int.
            // Other keys are kept.
            val goals = LinkedHashMap<String, Any?>(t.goals)
            goals["states"] = states
            goals["places"] = places
            c.scope.launch {
                // Only goals and budget change here.
                saveRoadGoal(c, t, goals, { c.toast("Goal saved"); onClose() }, budgetState)
            }
        }
    }) {
        // States range over 1 to 60 and places over 1 to 20. A saved value outside the range stays
        // until a press: at 80, a minus press gives 79 and a plus press gives 60.
        RpStepper("States or countries", states, 1, 60, "road-goal-states") { states = it }
        RpStepper("Places in each", places, 1, 20, "road-goal-places") { places = it }
        RpHint("Places = sights and food stops. Hotels and charging stops don’t count toward the goal.")
        RpLbl("Budget")
        RpField(budget, { budget = it }, "road-goal-budget", placeholder = "0", maxLength = 12,
            keyboardType = KeyboardType.Decimal, icon = Icons.Outlined.AttachMoney)
    }
}

// Transport mode codes: 1 = flight, 2 = boat, 4 = train, 5 = other, anything else = car.
fun modeIcon(k: Int): ImageVector = when (k) {
    1 -> Icons.Outlined.Flight
    2 -> Icons.Outlined.DirectionsBoat
    4 -> Icons.Outlined.Train
    5 -> Icons.Outlined.MoreHoriz
    else -> Icons.Outlined.DirectionsCar
}
