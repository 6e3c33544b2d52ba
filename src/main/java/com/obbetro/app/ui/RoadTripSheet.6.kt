package com.obbetro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.DirectionsBoat
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Train
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch

@Composable
fun RoadAddRegionSheet(c: Ctx, t: RTrip, onClose: () -> Unit, onAdded: (String) -> Unit) {
    val have = t.regions
    RoadRegionPicker(have = have, onClose = onClose, onPick = { code ->
        c.scope.launch {
            val detail = RegionData.rawBlob(code)
            // With no offline data for the region, nothing is saved and onAdded is not called.
            if (detail == null) { Feedback.toast("Region not available for offline planning yet."); return@launch }
            c.repo.updateRegionPlan(t, code, detail.defaultOrder())
            c.repo.saveRegion(code, detail)
            Feedback.toast("Region added")
            onAdded(code)
        }
    })
}

@Composable
fun RoadGoalSheet(c: Ctx, t: RTrip, onClose: () -> Unit) {
    var states by remember {
        // The stored value is read as a Double and truncated, so 2.0 gives 2. A zero or missing
        // goal falls back to the trip's region count, then to 1, so three regions with no goal
        // start at 3.
        mutableIntStateOf(((t.goals["states"] as Double?)?.toInt()?.takeIf { it > 0 } ?: t.regions.size.takeIf { it > 0 } ?: 1))
    }
    var places by remember { mutableIntStateOf(((t.goals["places"] as Double?)?.toInt()?.takeIf { it > 0 } ?: 3)) }
    // A zero or negative budget shows an empty field instead of a zero amount.
    var budget by remember { mutableStateOf(if (t.budget > 0) CrewMath.amountText(t.budget) else "") }
    AtSheet("Trip Goal", "road-goalsheet", onClose, footer = {
        RowBtn("Done", BtnKind.Primary, "road-goal-done", modifier = Modifier.fillMaxWidth()) {
            // The copy keeps any other goal keys and their order, and only states and places are
            // overwritten.
            val goals = LinkedHashMap<String, Any>(t.goals)
            goals["states"] = states
            goals["places"] = places
            c.scope.launch {
                // The title is passed through unchanged, so only goals and budget change here.
                c.repo.renameAndGoal(t, t.title, goals, CrewMath.cents(budget))
                Feedback.toast("Goal saved")
                onClose()
            }
        }
    }) {
        RpStepper("States or countries", states, 1, 60, "road-goal-states") { states = it }
        RpStepper("Places in each", places, 1, 20, "road-goal-places") { places = it }
        RpHint("Places = sights and food stops. Hotels and charging stops don’t count toward the goal.")
        RpLbl("Budget")
        RpField(budget, { budget = it }, "road-goal-budget", null, null, "0", 12,
            keyboard = KeyboardType.Decimal, leadingIcon = Icons.Outlined.AttachMoney)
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
