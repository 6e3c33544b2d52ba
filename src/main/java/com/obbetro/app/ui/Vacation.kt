/*
 * Shows one vacation list as a tabbed travel page, or, when a road trip is open, that trip's plan
 * in place of the page. The open trip and the chosen tab are saved per list, and a trip handed
 * over through RoadNav.openTrip is taken up only by the screen for its own list. The tabs, the
 * plan screen and the empty note need the travelogue_v2 capability; without it the page always
 * shows the trips log.
 */
package com.obbetro.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.Caps

/**
 * A vacation list: the Travelogue (trips, countries, totals), and with `travelogue_v2` the road
 * trip plans and the memories ([TravelTabs.TOP]). An open road trip shows its plan over the page.
 */
@Composable
fun VacationScreen(c: Ctx, listId: Long, list: Map<String, Any?>?, onBack: () -> Unit, menu: @Composable RowScope.() -> Unit) {
    val road = Caps.has("travelogue_v2")
    // Both are keyed by listId, so another list starts on trips with no trip open, while
    // recreation keeps the current values.
    var tab by rememberSaveable(listId) { mutableStateOf("trips") }
    var plan by rememberSaveable(listId) { mutableStateOf<Long?>(null) }
    var newTrip by remember { mutableStateOf(false) }
    // The home card hands over the trip it opened.
    val handoff by RoadNav.openTrip
    // A handoff for another list is left for that list's screen. A matching one is cleared before
    // the tab and trip are set, so it opens the trip once.
    LaunchedEffect(handoff) {
        val (lid, tid) = handoff ?: return@LaunchedEffect
        if (lid != listId) return@LaunchedEffect
        RoadNav.openTrip.value = null
        tab = "plan"; plan = tid
    }
    // Back closes an open trip first; with no trip open this handler is off.
    BackHandler(plan != null) { plan = null }
    // Copied to a local so the null check smart-casts. Without travelogue_v2 an open id is ignored
    // and the page renders.
    val open = plan
    if (open != null && road) {
        RoadPlanScreen(c, listId, open, { plan = it }) { plan = null }
        return
    }
    // Only the viewer role is read-only; a null list or a missing role counts as writable.
    val canWrite = list?.get("role") != "viewer"
    val cur = if (road) TravelTabs.read(tab, null).first else "trips"
    Page(list?.get("name")?.toString() ?: "Travel", onBack = onBack, menu = menu) {
        if (road) Box(Modifier.padding(horizontal = 12.dp)) {
            RoadSeg(listOf("trips" to "Trips", "plan" to "Plan", "memories" to "Memories"), cur, "vac-tab") { tab = it }
        }
        when (cur) {
            "plan" -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp).testTag("road-trips"),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val p = LocalPalette.current
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Road Trips", color = p.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text("Stops, budget and the route, planned and on the road", color = p.muted, fontSize = 13.sp)
                    }
                    if (canWrite) RowBtn("+ New Trip", BtnKind.Primary, "road-new") { newTrip = true }
                }
                val trips by RoadStore.trips
                val loaded by RoadStore.loadedList
                // The note waits until RoadStore has loaded this very list, so trips still
                // loading, or another list's trips, never show it.
                if (loaded == listId && TravRules.pending(trips).isEmpty()) Empty("Plan a road trip: the states, the stops and the budget. Finished trips land in Trips.")
                RoadTripsExtras(c, listId) { plan = it }
            }
            "memories" -> MemoriesTab(c, listId)
            else -> TravelLog(c, listId, canWrite)
        }
    }
    // Drawn after Page so it sits over it. The early return keeps it hidden while a trip is open.
    // Creating a trip closes the sheet and opens the new trip's plan.
    if (newTrip) RoadTripSheet(c, listId, null, { newTrip = false }, { id -> newTrip = false; plan = id }, { newTrip = false })
}
