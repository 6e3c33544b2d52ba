/*
 * Lays out the road trip editing form as a stateless composable: every value it shows lives in
 * state objects the caller passes in, and each control reads one of them and writes back to it on
 * interaction. Toggle states decide whether the icon picker, car list, guest name row and
 * per-category budget rows are composed at all. The error state is cleared directly by name and
 * budget edits and is handed to the date, traveller and guest helpers. The trip argument is read
 * only to derive which budget categories appear, while the regions list and the category map are
 * changed in place by the rows built from them.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.ElectricCar
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.s
import java.time.LocalDate

/**
 * Body of the road trip sheet: trip name and icon, dates, travel mode, car,
 * who's going, the states or countries on the route, the goal, the budget and
 * whether costs are split between the adults.
 */
@Composable
internal fun ColumnScope.RoadTripSheetColumn(
    hasCar: Boolean,
    palette: Palette,
    regions: SnapshotStateList<String>,
    trip: RTrip?,
    cats: SnapshotStateMap<String, String>,
    tripIconState: MutableState<String>,
    tripNameState: MutableState<String>,
    errorState: MutableState<String?>,
    startState: MutableState<String>,
    endState: MutableState<String>,
    showIconsState: MutableState<Boolean>,
    modeState: MutableIntState,
    carNameState: MutableState<String>,
    carRangeState: MutableState<String>,
    carChangeState: MutableState<Boolean>,
    guestsState: SnapshotStateList<RTraveller>,
    showGuestsState: MutableState<Boolean>,
    guestNameState: MutableState<String>,
    stateCountState: MutableIntState,
    placesState: MutableIntState,
    budgetState: MutableState<String>,
    showBudgetState: MutableState<Boolean>,
    splitState: MutableState<Boolean>,
    addRegionState: MutableState<Boolean>,
    mapGuests: List<Map<String, Any?>>
) {
    RpLbl("Trip Name")
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(chamfer6)
                .background(palette.card)
                .border(1.dp, palette.line, chamfer6)
                .clickable(
                ) {
                    // Tapping the icon box only flips the picker's visibility; the chosen icon
                    // itself is written by IconGrid, which gets both states.
                    showIconsState.value = !showIconsState.value
                }
                .testTag("road-trip-icon"),
            contentAlignment = Alignment.Center
        ) {
            // A value found in TRIP_ICONS is drawn as a vector icon; any other string, such as a
            // typed symbol, is drawn as 24sp text instead, so the box never stays empty while the
            // state holds a value.
            if (RoadPlanMath.TRIP_ICONS.contains(tripIconState.value)) {
                Icon(
                    imageVector = RP.icon(tripIconState.value),
                    contentDescription = "Pick an icon for the trip",
                    tint = palette.accent
                )
            } else {
                Text(
                    text = tripIconState.value,
                    fontSize = 24.sp
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // Any edit to the name also clears errorState, so a message raised about the name
        // disappears as soon as the user types.
        RpField(
            value = tripNameState.value,
            onValueChange = {
                tripNameState.value = it
                errorState.value = null
            },
            tag = "road-trip-name",
            placeholder = "e.g. Summer Trip",
            maxLength = 80
        )
    }
    // The picker grid is only composed while the toggle is true, so it takes no space when closed.
    if (showIconsState.value) FlowRow(
        modifier = Modifier.testTag("road-trip-icons"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        IconGrid(palette, tripIconState, showIconsState)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Today is read again on each recomposition and handed to pickTripDates together with both
        // date states, so the picker works from the current date rather than from one captured
        // earlier.
        val today = LocalDate.now()
        // false picks the leaving date, true the date back
        val onPickDate: (Boolean) -> Unit = { end ->
            pickTripDates(today, startState, endState, errorState, end)
        }
        DateBtn(label = "Leave", v = startState.value, tag = "road-trip-start", modifier = Modifier.weight(1.0F), onClick = {
            onPickDate(false)
        })
        DateBtn(label = "Back", v = endState.value, tag = "road-trip-end", modifier = Modifier.weight(1.0F), onClick = {
            onPickDate(true)
        })
    }
    RpLbl("How Are You Travelling?")
    FlowRow(
        modifier = Modifier.testTag("road-trip-mode"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        for (i in RoadPlanMath.MODES) {
            // && binds tighter than ||, so a chip is on when its key matches the mode, or when it
            // is the key-0 chip and the mode is 3; with mode 3 the key-0 chip shows as selected
            // even though tapping it stores 0.
            val on = modeState.intValue == i.k || i.k == 0 && modeState.intValue == 3
            RpChip(
                label = i.n,
                on = on,
                tag = "road-trip-kind-${i.k}",
                icon = modeIcon(i.k),
                onClick = { modeState.intValue = i.k }
            )
        }
    }
    // The whole car section, including the picker and the manual fields, is skipped when hasCar is
    // false.
    if (hasCar) {
        RpLbl("Car")
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(chamfer6)
                .border(1.dp, palette.line, chamfer6)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The electric or petrol car icon is chosen from the current model name through isEV,
            // so it follows typed names as well as picked ones.
            Icon(
                imageVector = if (RoadPlanMath.isEV(carNameState.value)) Icons.Outlined.ElectricCar else Icons.Outlined.DirectionsCar,
                contentDescription = null,
                tint = palette.accent
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column(
                modifier = Modifier.weight(1.0F)
            ) {
                Text(
                    text = if (carNameState.value.isNotBlank()) carNameState.value else "Pick a car",
                    color = palette.text,
                    fontWeight = FontWeight.Bold
                )
                // The range line appears only when the range text is non-blank, and the text is
                // shown as typed followed by "Mi Range".
                if (carRangeState.value.isNotBlank()) RpMut(
                    t = "${carRangeState.value} Mi Range",
                    size = 12
                )
            }
            RowBtn(
                label = if (carChangeState.value) "Done" else "Change",
                kind = BtnKind.Text,
                tag = "road-trip-car-change",
                onClick = { carChangeState.value = !carChangeState.value }
            )
        }
        // The catalogue rows and the manual Model and Range fields exist only while the Change
        // toggle is on.
        if (carChangeState.value) {
            for (i in RoadPlanMath.CARS) {
                // The row whose name equals the current model gets the tinted accent background;
                // its test tag swaps spaces for hyphens, so "Other Electric Car" becomes
                // road-trip-car-Other-Electric-Car.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(chamfer6)
                        .background(if (carNameState.value == i.n) palette.accentFill.copy(0.15F) else palette.card)
                        .clickable(
                        ) {
                            // Picking "Other Electric Car" clears the model name but still copies
                            // that entry's range and leaves the editor open, so the user can type
                            // their own model; any other entry fills both fields and closes the
                            // editor.
                            carNameState.value = if (i.n == "Other Electric Car") "" else i.n
                            carRangeState.value = "${i.r}"
                            if (i.n != "Other Electric Car") carChangeState.value = false
                        }
                        .testTag("road-trip-car-" + i.n.replace(' ', '-'))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = if (i.ev) Icons.Outlined.Bolt else Icons.Outlined.LocalGasStation,
                        contentDescription = null,
                        tint = palette.muted
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text(
                            text = i.n,
                            color = palette.text,
                            fontWeight = FontWeight.Bold
                        )
                        RpMut(
                            t = "${i.s} \u00b7 ${i.r} Mi Range",
                            size = 12
                        )
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                RpField(value = carNameState.value, onValueChange = {
                    carNameState.value = it
                }, tag = "road-trip-car", modifier = Modifier.weight(2.0F), label = "Model", maxLength = 60)
                // Only digits survive the range filter, so typing "3a0" stores "30"; RpField is
                // also given a maxLength of 4.
                RpField(value = carRangeState.value, onValueChange = {
                    carRangeState.value = it.filter { n ->
                        n.isDigit()
                    }
                }, tag = "road-trip-range", modifier = Modifier.weight(1.0F), label = "Range (mi)", maxLength = 4, keyboardType = KeyboardType.Number)
            }
        }
    }
    RpLbl("Who’s Going")
    FlowRow(
        modifier = Modifier.testTag("road-trip-who"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Each family entry's id is forced non-null with !!, so an entry whose id converts to null
        // throws while the sheet is composed.
        for (i in mapGuests) {
            val id = long(i["id"])!!
            val key = "u$id"
            // A family member counts as going when any traveller has the key "u" plus the id (id
            // 42 gives "u42") or carries the same userId, so travellers matched either way light
            // the chip.
            val on = guestsState.any {
                (it.k == key || it.userId == id)
            }
            // && binds first: an entry is a kid when its kind is "kid", or when its kind is
            // "child" and is_parent is exactly false; a missing or null is_parent does not count.
            val kid = s(i["kind"]) == "kid" || i["is_parent"] == false && s(i["kind"]) == "child"
            RpChip(
                label = s(i["display_name"]) ?: s(i["name"]) ?: "?",
                on = on,
                tag = "road-trip-who-$key",
                icon = if (kid) Icons.Outlined.ChildCare else Icons.Outlined.Person,
                onClick = { updateTravellers(on, guestsState, key, i, kid, id, errorState) }
            )
        }
        // travellers that are not in the family list
        for (i in guestsState.filter { t ->
            t.userId == null || mapGuests.none {
                // A traveller with userId 7 is listed here only when no family entry has id 7; the
                // chip is always shown as on, and tapping it removes every traveller sharing its
                // key.
                long(it["id"]) == t.userId
            }
        }) RpChip(
            label = i.name,
            on = true,
            tag = "road-trip-guest-${i.k}",
            icon = Icons.Outlined.Close,
            onClick = {
                guestsState.removeAll { it.k == i.k }
            }
        )
        // The Guest chip shows as on while the name row is open, and tapping it again hides the
        // row.
        RpChip(
            label = "Guest",
            on = showGuestsState.value,
            tag = "road-trip-guest-add",
            icon = Icons.Outlined.PersonAdd,
            onClick = { showGuestsState.value = !showGuestsState.value }
        )
    }
    if (showGuestsState.value) Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        RpField(
            value = guestNameState.value,
            onValueChange = { guestNameState.value = it },
            tag = "road-trip-guest-name",
            modifier = Modifier.weight(1.0F),
            placeholder = "Guest’s name",
            maxLength = 40
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Validation, adding the traveller and resetting the row are left to addGuest, which
        // receives the list, both row states and the error state.
        RowBtn(
            label = "Add",
            tag = "road-trip-guest-save",
            onClick = { addGuest(guestsState, showGuestsState, guestNameState, errorState) }
        )
    }
    RpHint("Family members come from your Kinloop family. Kids are on the trip but not charged when you split costs.")
    RpLbl("States or Countries on the Route")
    run {
        // Each row's handlers capture the index from this composition, which matches the list
        // because every change to regions recomposes the loop.
        for ((index, region) in regions.withIndex()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("road-trip-region-$region"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot's colour is computed from the whole region list as well as the region
                // itself.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(
                            rpRegionColour(
                                regions,
                                region
                            )
                        )
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = RP.stateName(region),
                    color = palette.text,
                    modifier = Modifier.weight(1.0F)
                )
                // Moving up removes the region and reinserts it one slot earlier: with [A, B, C],
                // pressing up on B removes it to give [A, C], then inserts it at 0 to give [B, A,
                // C]; the button is disabled on the first row.
                IconButton(onClick = {
                    if (index > 0) {
                        regions.removeAt(index)
                        regions.add(index - 1, region)
                    }
                }, enabled = index > 0, modifier = Modifier) {
                    Icon(
                        imageVector = Icons.Outlined.KeyboardArrowUp,
                        "Move up",
                        tint = palette.muted
                    )
                }
                // Moving down mirrors moving up, and the index check stops the last row from being
                // inserted past the end of the list.
                IconButton(onClick = {
                    if (index < regions.lastIndex) {
                        regions.removeAt(index)
                        regions.add(index + 1, region)
                    }
                }, enabled = index < regions.lastIndex, modifier = Modifier) {
                    Icon(
                        imageVector = Icons.Outlined.KeyboardArrowDown,
                        "Move down",
                        tint = palette.muted
                    )
                }
                // Removal has no confirmation and shifts the indices of every later row, which the
                // next recomposition picks up.
                IconButton(onClick = { regions.removeAt(index) }, modifier = Modifier) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        "Remove",
                        tint = palette.muted
                    )
                }
            }
        }
    }
    TextRowBtn(
        label = "Add a State or Country",
        icon = Icons.Outlined.Add,
        tag = "road-trip-addregion",
        onClick = { addRegionState.value = true }
    )
    RpLbl("Goal")
    // The state goal stepper is bounded to 1 through 60 and the places stepper below it to 1
    // through 20.
    RpStepper("States or Countries", stateCountState.intValue, 1, 60, "road-trip-g1") {
        stateCountState.intValue = it
    }
    RpStepper("Places in Each", placesState.intValue, 1, 20, "road-trip-g2") {
        placesState.intValue = it
    }
    // The summary multiplies the two goal values, so 5 states with 3 places each reads 5 states ·
    // 3 places each = 15 places.
    RpMut(
        t = "${stateCountState.intValue} states \u00b7 ${placesState.intValue} places each = ${stateCountState.intValue * placesState.intValue} places",
        size = 12
    )
    RpLbl("Total Budget")
    // Like the name field, a budget edit clears errorState; the text is stored as typed and only
    // parsed later for the planned-versus-total line.
    RpField(
        value = budgetState.value,
        onValueChange = {
            budgetState.value = it
            errorState.value = null
        },
        tag = "road-trip-budget",
        placeholder = "0",
        maxLength = 12,
        keyboardType = KeyboardType.Decimal,
        icon = Icons.Outlined.AttachMoney
    )
    TextRowBtn(
        label = if (showBudgetState.value) "Hide Budget per Category" else "Budget per Category",
        icon = if (showBudgetState.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
        tag = "road-trip-cats",
        onClick = { showBudgetState.value = !showBudgetState.value }
    )
    // The category rows and the planned total are built only while the per-category toggle is on.
    if (showBudgetState.value) {
        // The trip is copied into a local so its categories can be read null-safely; with no trip,
        // an empty map is used.
        val t = trip
        val categories = t?.cats ?: emptyMap()
        // Which categories apply depends on the trip's own category map, the current travel mode
        // and the car name, so switching mode or car can change the list of rows.
        val tripCats = RoadPlanMath.tripCats(
            categories,
            modeState.intValue,
            carNameState.value
        )
        // categories the trip explicitly maps to null are left out
        for (cat in RoadCore.CATS.filter {
            // A category missing from tripCats still shows; only a key present with a null value
            // hides the row.
            !(tripCats.containsKey(it.id) && tripCats[it.id] == null)
        }) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = RP.icon(cat.ic),
                    null,
                    tint = palette.muted
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = cat.n,
                    color = palette.text,
                    modifier = Modifier.weight(1.0F)
                )
                // Category amounts are kept as raw text keyed by category id, and an absent key is
                // shown as an empty field.
                RpField(value = cats[cat.id] ?: "", onValueChange = {
                    cats[cat.id] = it
                }, tag = "road-trip-cat-${cat.id}", modifier = Modifier.width(120.dp), placeholder = "0", maxLength = 10, keyboardType = KeyboardType.Decimal)
            }
        }
        // The planned total sums every entry in cats, including categories hidden by the filter
        // above; an entry for which parseCents returns null adds 0.
        val planned = cats.values.sumOf { CrewMath.parseCents(it) ?: 0L }
        // The planned line is shown only when the sum is above zero, and a budget that parseCents
        // cannot read is shown as 0.
        if (planned > 0) RpMut(
            t = "${RP.money(planned)} planned of ${RP.money(CrewMath.parseCents(budgetState.value) ?: 0L)}",
            size = 12
        )
    }
    // Tapping anywhere on the row toggles splitting, while the switch itself sets the value it
    // reports.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
            ) { splitState.value = !splitState.value }
            .testTag("road-trip-split"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Split costs between the adults (who owes whom at the end)",
            color = palette.text,
            modifier = Modifier.weight(1.0F)
        )
        Switch(
            checked = splitState.value,
            onCheckedChange = { splitState.value = it },
            modifier = Modifier
        )
    }
}
