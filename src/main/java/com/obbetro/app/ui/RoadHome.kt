/*
 * Renders the home card for the current road trip from the shared RoadHomeStore.data state, which
 * it fetches itself through RoadApi.home unless a trailing slot is passed in. The "trip" and
 * "home" objects are parsed into RTrip and RHome, and HomeRules.line turns them and the local day
 * into a state, kicker and text. A timer loop keeps the current time and day fresh so the
 * countdown and any day-based state stay current. Tapping runs openTrip, which finds the trip's
 * list id, publishes it to RoadNav and then opens the list.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbetro.app.Caps
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/** Home card for the trip that owns the moment. Gated by the `travelogue_v2`
 *  capability; renders nothing when there is no trip. Planned trips count down
 *  to departure once a second; live trips show their progress. */
@Composable
fun RoadHomeCard(c: Ctx, trail: (@Composable () -> Unit)? = null) {
    if (!Caps.has("travelogue_v2")) return
    val P = LocalPalette.current
    val data by RoadHomeStore.data
    // Fetches its own data only when no trailing content is supplied.
    if (trail == null) LaunchedEffect(c.tick) {
        try {
            RoadHomeStore.data.value = RoadApi.home(c)
        } catch (e: Exception) {
            // The cancellation is rethrown so the effect can stop when c.tick changes or the card
            // leaves composition.
            if (e is CancellationException) throw e
            // Fetch errors are ignored; the card keeps its current data.
        }
    }
    // Nothing renders until the store holds a "trip" object, and the timer loop below is not
    // started in that case.
    val tripMap = o(data?.get("trip")) ?: return
    // The trip is parsed again only when the map changes, not on every recomposition.
    val trip = remember(tripMap) { RoadJson.trip(tripMap) }
    // With no "home" object this is null; a missing n becomes 0 and a missing left stays null.
    val home = o(data?.get("home"))?.let {
        RHome(
            phase = s(it["phase"]).orEmpty(),
            n = long_(it["n"])?.toInt() ?: 0,
            text = s(it["text"]).orEmpty(),
            left = long_(it["left"])?.toInt(),
        )
    }
    // nowDay feeds HomeRules.line, so changing it recomputes the line's state and text.
    var nowDay by remember { mutableStateOf(RoadCore.localDay()) }
    val ticker = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val line = HomeRules.line(trip, home, nowDay)
    // Keying the loop on depart restarts it with the new interval when the trip enters or leaves
    // the plan state.
    val depart = if (line.state == "plan") HomeRules.leaveTs(trip.startDay) else null
    // 1 Hz while counting down to a depart, 30 s otherwise (day rollover / state flips).
    LaunchedEffect(depart) {
        while (true) {
            ticker.longValue = System.currentTimeMillis()
            val d = RoadCore.localDay()
            // Only a real day change is written, so the once-a-second tick does not recompose
            // through nowDay.
            if (d != nowDay) nowDay = d
            delay(if (depart != null) 1000L else 30_000L)
        }
    }
    // This return comes after the loop is launched, so a hidden card keeps polling every 30 s and
    // can reappear when the day changes.
    if (line.state == "none") return
    // The busy flag is remembered for the card's lifetime and shared by every tap.
    val opening = remember { mutableStateOf(false) }
    val tile = Design.shape(chamfer12)
    // The lambda is rebuilt only when its inputs change, so clickable gets a stable instance.
    val open: () -> Unit = remember(c, tripMap, trip) { { openTrip(c, opening, tripMap, trip) } }
    Row(
        Modifier.fillMaxWidth().clip(tile).background(P.card)
            .border(1.dp, if (line.state == "live") P.accent else P.line, tile)
            .then(if (Design.loop.value) Modifier.leftStripe(P.accent) else Modifier)
            .clickable(onClick = open)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics { contentDescription = "${trip.name.ifEmpty { "Trip" }}: ${line.text}" }
            .testTag("road-home-card"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TripGlyph(trip.emoji, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Caps(line.kicker, if (line.state == "live") P.accent else P.muted, maxLines = 1)
            Text(
                trip.name.ifEmpty { "Trip" }, color = P.text, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                line.text,
                color = if (line.state == "over") P.warn else P.text,
                fontSize = 14.sp,
                modifier = Modifier.testTag("road-home-line"),
            )
            depart?.let { d ->
                val clock = HomeRules.clockText(d, ticker.longValue)
                Text(
                    clock, color = P.accent, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 4.dp)
                        .semantics { contentDescription = "Time to go" }
                        .testTag("road-home-clock"),
                )
            }
            if (line.state == "live") {
                // Progress bar filled to x / y of the trip.
                val card = RoadCore.homeCard(trip, emptyList(), nowDay)
                val y = card.y ?: 0
                // For example, x = 3 and y = 10 gives 0.3, while a null or zero y gives 0.
                val frac = if (y > 0) (card.x ?: 0).toFloat() / y else 0f
                Box(
                    Modifier.padding(top = 6.dp).fillMaxWidth().height(4.dp)
                        .clip(chamfer6).background(P.line),
                ) {
                    // The clamp caps the fill at full width when x is greater than y.
                    Box(Modifier.fillMaxWidth(frac.coerceIn(0f, 1f)).fillMaxHeight().background(P.accent))
                }
            }
        }
        // When a trail is passed, it replaces the chevron, and the card also skips its own fetch.
        if (trail != null) trail() else Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = P.muted)
    }
}

// Opens the trip's list, fetching the trip when its list id is missing; taps are ignored while busy.
private fun openTrip(ctx: Ctx, opening: MutableState<Boolean>, tripMap: Map<String, Any?>, trip: RTrip) {
    // A second tap while a lookup is running is dropped.
    if (opening.value) return
    opening.value = true
    // The error callback clears the busy flag, and it shows a toast only when it gets a non-null
    // message.
    ctx.tryAct({ e -> opening.value = false; e?.let { ctx.toast(it) } }) {
        var listId = long_(tripMap["list_id"])
        if (listId == null) {
            // The trip map lacks a list id, so the full trip is requested and its nested "trip"
            // object is checked.
            val res = ctx.get("/api/road-trips/${trip.id}")
            listId = long_(o(res["trip"])?.get("list_id"))
        }
        if (listId == null) {
            ctx.toast("Couldn\u2019t find this trip\u2019s list.")
            return@tryAct
        }
        // The list id and trip id are published as a pair before openList runs.
        RoadNav.openTrip.value = listId to trip.id
        ctx.openList(listId)
    }
}
