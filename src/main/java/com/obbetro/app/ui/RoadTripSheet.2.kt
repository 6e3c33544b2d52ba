package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s

// Builds the road-trip sheet: it reads the trip and signed-in user, keeps the
// editable form state, and lays out the header, the action row, and the region picker.
// Declared elsewhere in this file:
//   @Composable private fun saveRowContent(trip: RTrip?, c: Ctx, onDeleted: () -> Unit, listId: Long, onSaved: (Long) -> Unit, onClose: () -> Unit, road: Boolean, goals: Map<String, Double>, saving: MutableState<Boolean>, travellers: SnapshotStateList<RTraveller>, regions: SnapshotStateList<String>, name: MutableState<String>, startDay: MutableState<String>, endDay: MutableState<String>, err: MutableState<String?>, budget: MutableState<String>, car: MutableState<String>, states: MutableIntState, places: MutableIntState, kind: MutableIntState, splitOn: MutableState<Boolean>, cats: SnapshotStateMap<String, String>, emoji: MutableState<String>, carRange: MutableState<String>)
//   @Composable private fun ColumnScope.sheetContent(road: Boolean, palette: Palette, regions: SnapshotStateList<String>, trip: RTrip?, cats: SnapshotStateMap<String, String>, warnConflict: MutableState<Boolean>, emoji: MutableState<String>, name: MutableState<String>, err: MutableState<String?>, startDay: MutableState<String>, endDay: MutableState<String>, kind: MutableIntState, car: MutableState<String>, carRange: MutableState<String>, splitConflict: MutableState<Boolean>, people: List<Map<String, Any?>>, travellers: SnapshotStateList<RTraveller>, showTravellersDup: MutableState<Boolean>, travellerInput: MutableState<String>, showRegionPicker: MutableState<Boolean>, states: MutableIntState, places: MutableIntState, budget: MutableState<String>, budOverflow: MutableState<Boolean>, splitOn: MutableState<Boolean>)
@Composable
fun RoadTripSheet(c: Ctx, listId: Long, trip: RTrip?, onClose: () -> Unit, onSaved: (Long) -> Unit, onDeleted: () -> Unit) {
    val palette = LocalPalette.current
    val me = load(c, "vacme", "/api/me").component1() as Map<String, Any?>?
    val meUser = o(me?.get("user")) ?: c.app.session.user
    val today = RoadStore.today.value
    val iniGoals = trip?.goals ?: emptyMap<String, Double>()

    // remember has no keys, so every form field is seeded once from the first trip passed in. A
    // later different trip does not reset them.
    val name = remember { mutableStateOf(trip?.name ?: "") }
    val emoji = remember { mutableStateOf(trip?.emoji ?: "car") }
    val startDay = remember { mutableStateOf(trip?.startDay ?: today) }
    // A new trip ends six days after today.
    val endDay = remember { mutableStateOf(trip?.endDay ?: RoadCore.addDays(today, 6)) }

    val kind = remember { mutableIntStateOf(iniGoals["kind"]?.toInt() ?: 0) }
    // The default car only applies to a new trip. An existing trip with no car shows an empty
    // field.
    val car = remember { mutableStateOf(trip?.car ?: (if (trip == null) "Tesla Model Y" else "")) }
    val carRange = remember { mutableStateOf(trip?.carRange?.toString() ?: (if (trip == null) "327" else "")) }

    val splitConflict = remember { mutableStateOf(false) }; val warnConflict = remember { mutableStateOf(false) }

    val travellers = remember { mutableStateListOf<RTraveller>().also { it.addAll(trip?.travellers ?: emptyList()) } }
    // Trip members count as used by userId, or else by a key of the form "u<id>": "u42" gives 42.
    // Other keys without a userId add nothing. The signed-in user's id is always appended.
    val usedIds: List<Long> = (trip?.travellers ?: emptyList()).mapNotNull { t -> t.userId ?: (if (t.k.startsWith("u")) t.k.drop(1).toLongOrNull() else null) } + listOfNotNull(long_(meUser?.get("id")))
    // The signed-in user comes first, so a duplicate id from members is dropped in its favour.
    // Entries without a numeric id are removed before HidePeopleRules.pickable sees the usedIds.
    val people = HidePeopleRules.pickable((listOfNotNull(meUser) + jobjs(me?.get("members"))).distinctBy { long_(it["id"]) }.filter { long_(it["id"]) != null }, usedIds)
    // Adds the signed-in user as the first traveller of a new trip.
    LaunchedEffect(meUser) { if (trip == null && travellers.isEmpty()) meUser?.let { u -> val mid = long_(u["id"]); travellers.add(RTraveller("u$mid", s(u["display_name"]) ?: s(u["name"]) ?: "Me", "adult", null, mid)) } }

    val travellerInput = remember { mutableStateOf("") }
    val showTravellersDup = remember { mutableStateOf(false) }

    // The stored goal wins only when positive, then the trip's region count. A new trip falls back
    // to 3, an existing one to 1. Example: goal 0 with regions [CA, NV] gives 2.
    val states = remember { mutableIntStateOf(iniGoals["states"]?.toInt()?.takeIf { it > 0 } ?: trip?.regions?.size?.takeIf { it > 0 } ?: (if (trip == null) 3 else 1)) }
    val places = remember { mutableIntStateOf(iniGoals["places"]?.toInt()?.takeIf { it > 0 } ?: 3) }

    // A budget that is null or not above zero leaves the field blank.
    val budget = remember { mutableStateOf(trip?.budget?.takeIf { it > 0 }?.let { CrewMath.amountText(it) } ?: "") }
    // Categories with a null amount are skipped rather than shown as empty entries.
    val cats = remember { mutableStateMapOf<String, String>().also { m -> trip?.cats?.forEach { (k, v) -> if (v != null) m[k] = CrewMath.amountText(v) } } }
    val budOverflow = remember { mutableStateOf(false) }
    // A missing split goal means on, and any nonzero stored value also means on.
    val splitOn = remember { mutableStateOf(iniGoals["split"]?.let { it != 0.0 } ?: true) }

    var regions = remember { mutableStateListOf<String>().also { it.addAll(trip?.regions ?: emptyList()) } }
    val showRegionPicker = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    // Recomputed on each recomposition, so changing kind switches road mode at once.
    val road = RoadPlanMath.isRoad(kind.intValue)

    val title = if (trip != null) "Edit Trip" else "New Trip"
    // Two-region sheet via AtSheet.
    val header: @Composable ColumnScope.() -> Unit = {
        FormError(err.value, "road-trip-err")
        BtnRow(Modifier.fillMaxWidth()) { saveRowContent(trip = trip, c = c, onDeleted = onDeleted, listId = listId, onSaved = onSaved, onClose = onClose, road = road, goals = iniGoals, saving = saving, travellers = travellers, regions = regions, name = name, startDay = startDay, endDay = endDay, err = err, budget = budget, car = car, states = states, places = places, kind = kind, splitOn = splitOn, cats = cats, emoji = emoji, carRange = carRange) }
    }
    val content: @Composable ColumnScope.() -> Unit = {
        sheetContent(road = road, palette = palette, regions = regions, trip = trip, cats = cats, warnConflict = warnConflict, emoji = emoji, name = name, err = err, startDay = startDay, endDay = endDay, kind = kind, car = car, carRange = carRange, splitConflict = splitConflict, people = people, travellers = travellers, showTravellersDup = showTravellersDup, travellerInput = travellerInput, showRegionPicker = showRegionPicker, states = states, places = places, budget = budget, budOverflow = budOverflow, splitOn = splitOn)
    }
    AtSheet(title, "road-tripsheet", onClose, header, content)
    // The picker gets a copy of the current regions. A pick appends the code and closes the
    // picker.
    if (showRegionPicker.value) RoadRegionPicker(have = regions.toList(), onClose = { showRegionPicker.value = false }, onPick = { code -> regions.add(code); showRegionPicker.value = false })
}
