/*
 * Draws the travelogue area under the Road map: a scratch map of visited US states or countries,
 * then one card for each trip that is still pending. RoadTripsExtras pulls the list's trips from
 * RoadStore, the travel log from RoadApi and vacation data through c.load. From these it derives
 * the visited state codes, the country set and the pending trips. It compares the states with a
 * comma-joined snapshot kept in the "atk-ui" SharedPreferences, through readSeen and writeSeen, to
 * highlight newly visited states. ScrSeg switches between the two maps, and PendingTripCard and
 * TripGlyph draw each pending trip.
 */
package com.obbetro.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.Caps
import com.obbetro.shared.a
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.util.concurrent.CancellationException

// ----- Scratch + Pending surface (Road tab below trips) -----
// Capability-gated in RoadTripsExtras. The newly-visited delta is tracked in
// atk-scratch-seen:{listId}.
private fun seenKey(listId: Long) = "atk-scratch-seen:$listId"
/**
 * Returns null when nothing was ever stored for this list, which is not the same as an empty set.
 * Empty pieces are dropped, so a stored "" gives an empty set and "CA,NY" gives {CA, NY}.
 */
private fun readSeen(ctx: Context, listId: Long): Set<String>? =
    ctx.getSharedPreferences("atk-ui", Context.MODE_PRIVATE).getString(seenKey(listId), null)
        ?.split(",")?.filter { it.isNotEmpty() }?.toSet()

/**
 * Sorting before joining makes equal sets always store the same string. apply() writes in the
 * background, so a read straight after may still see the old value.
 */
private fun writeSeen(ctx: Context, listId: Long, s: Set<String>) {
    ctx.getSharedPreferences("atk-ui", Context.MODE_PRIVATE).edit()
        .putString(seenKey(listId), s.sorted().joinToString(",")).apply()
}

/**
 * Computes the status line once from TravRules.pendingLine and uses it for both the visible text
 * and the accessibility description. A blank name falls back to "Trip" in both places.
 */
@Composable
private fun PendingTripCard(
    t: RTrip,
    today: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val sub = TravRules.pendingLine(t, today)
    val cardMod = modifier.fillMaxWidth()
        .clip(Design.shape(chamfer12)).background(palette.card)
        .border(1.dp, palette.line, Design.shape(chamfer12))
        .then(if (Design.loop.value) Modifier.leftStripe(palette.accent) else Modifier)
        .clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 12.dp)
        .semantics {
            contentDescription = "${t.name.ifEmpty { "Trip" }}: $sub. Open in Plan"
        }
    Row(modifier = cardMod, verticalAlignment = Alignment.CenterVertically) {
        TripGlyph(t.emoji, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                t.name.ifEmpty { "Trip" }, color = palette.text, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(sub, color = palette.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                "Lands here when you tap Finish Trip", color = palette.muted, fontSize = 12.sp,
            )
        }
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = palette.muted,
        )
    }
}

/**
 * Each option is a (value, label) pair. The control keeps no state of its own: it highlights the
 * option equal to cur and reports taps through onPick, so the caller must update cur. Segments
 * split the width equally and are at least 44dp tall.
 */
@Composable
private fun ScrSeg(opts: List<Pair<String, String>>, cur: String, onPick: (String) -> Unit) {
    val palette = LocalPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().clip(chamfer6)
            .border(1.dp, palette.line, chamfer6),
        verticalAlignment = Alignment.Top,
    ) {
        opts.forEach { (v, l) ->
            val on = v == cur
            Box(
                modifier = Modifier.weight(1f).heightIn(min = 44.dp)
                    .background(if (on) palette.accentFill else palette.card)
                    .clickable { onPick(v) }
                    .semantics { selected = on }
                    .testTag("road-scratch-seg-$v"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    l, color = if (on) palette.onAccentFill else palette.text,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
            }
        }
    }
}

/**
 * Travelogue under the Road map — capability-gated; when it is off nothing
 * renders here. Two layers:
 *   • Scratch Map — visited US states and countries, with newly visited states
 *     tracked against the last-seen set in SharedPreferences
 *     (`atk-scratch-seen:{listId}`).
 *   • Pending — trips waiting on their start date; tapping opens the trip in Plan.
 */
@Composable
fun RoadTripsExtras(
    c: Ctx, listId: Long, onOpenPlan: (Long) -> Unit,
) {
    // Returning here, before any remember or effect, means nothing below composes or loads while
    // the capability is off.
    if (!Caps.has("travelogue_v2")) return
    val palette = LocalPalette.current
    val ctx = LocalContext.current
    val trips by RoadStore.trips
    val loadedList by RoadStore.loadedList
    val today by RoadStore.today
    var log by remember { mutableStateOf<Map<String, Any?>?>(null) }
    // Reloads the list's trips whenever the tick advances or the list changes.
    LaunchedEffect(c.tick, listId) { RoadStore.loadList(c, listId) }
    // A failed fetch keeps the previous log. CancellationException is rethrown so that cancelling
    // the effect, when the tick changes or the composable leaves, still stops the coroutine.
    LaunchedEffect(c.tick) { try { log = RoadApi.log(c) } catch (e: Exception) { if (e is CancellationException) throw e } }
    // Warm the bundled map polygons ahead of the Scratch painter; a load
    // failure is ignored.
    LaunchedEffect(Unit) {
        runCatching { RoadMapData.ensure(ctx.applicationContext) }
    }

    val (vac) = c.load("vac$listId", "/api/lists/$listId/vacation")
    // RoadStore holds the trips of whichever list was loaded last. They are used only when that
    // list is this one, so a list switch never shows the other list's trips.
    val tripsForList = if (loadedList == listId) trips else emptyList()

    // Visited codes come from scratch entries whose visited flag is truthy and that have a string
    // code.
    val visited = jobjs(log?.get("scratch")).filter {
        truthy(it["visited"])
    }
        .mapNotNull { s(it["code"]) }.toSet()
    // If no scratch entry is visited, totals.states is used instead. For example, an empty scratch
    // with totals.states ["CA","TX"] gives {CA, TX}.
    val states: Set<String> = visited.ifEmpty {
        a(o(log?.get("totals"))?.get("states"))
            ?.mapNotNull { s(it) }?.toSet() ?: emptySet()
    }
    // pro is true if any trip of this list has an empty or null deletedAt, or if the log lists any
    // trips.
    val pro = tripsForList.any { it.deletedAt.isNullOrEmpty() } ||
        jobjs(log?.get("trips")).isNotEmpty()
    val countries = TravRules.countries(
        pro, TravelCore.trips(vac).map { it.country },
    )

    // Newly visited states versus the last-seen snapshot. The seen set is
    // recorded in an effect (never during composition), so a recomposition
    // can't advance the baseline and blank the delta.
    val moved = remember(listId) {
        mutableStateOf<Set<String>>(emptySet())
    }
    // Keyed on log because states is derived from it. Skipping the null log stops an empty set
    // from being saved as the baseline before the first fetch. moved changes only when the delta
    // is non-empty, so a later reload with nothing new keeps the last highlight until listId
    // changes. The current states then become the new baseline.
    LaunchedEffect(log, listId) {
        if (log == null) return@LaunchedEffect
        TravRules.fresh(states, readSeen(ctx, listId))
            .also { if (it.isNotEmpty()) moved.value = it }
        writeSeen(ctx, listId, states)
    }

    // Map-type switch: US States / Countries.
    val mapKind = rememberSaveable { mutableStateOf("states") }

    // Pending layer — trips waiting on their start date.
    val pendingTrips = TravRules.pending(tripsForList)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // ---- Scratch Map — one card ----
    if (!(log == null && !pro && countries.isEmpty())) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(Design.shape(chamfer12)).background(palette.card)
            .border(1.dp, palette.line, Design.shape(chamfer12))
            .padding(12.dp)
            .testTag("road-scratch"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Scratch Map", color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        ScrSeg(
            listOf("states" to "US States", "world" to "Countries"),
            mapKind.value, { mapKind.value = it },
        )
        val dark = palette.dark
        // Any value other than "world" shows the states map.
        if (mapKind.value == "world") {
            ScratchWorldMap(
                visitedAlpha2 = countries,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f)
                    .testTag("road-scratch-world"),
            )
        } else {
        ScratchStatesMap(
            visited = states,
            colourOf = { code ->
                code.takeIf { it in states }?.let {
                    val (dk, lt) = TravRules.stateColour(it)
                    Color(if (dark) dk else lt)
                }
            },
            modifier = Modifier.fillMaxWidth()
                .aspectRatio(1.74f).testTag("road-scratch-states"),
            fresh = moved.value,
        )
        }
        // The states line also gets the count of newly visited states.
        val countLine = if (mapKind.value == "world")
            TravRules.worldLine(countries.size)
        else TravRules.statesLine(states.size, moved.value.size)
        Text(
            countLine,
            // Newly visited states get the accent; otherwise muted.
            color = if (mapKind.value != "world" && moved.value.isNotEmpty()) palette.accent
                else palette.muted,
            fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("road-scratch-count"),
        )
    }
    }
    // Pending cards; tapping opens the trip in Plan.
    pendingTrips.forEach { t ->
        PendingTripCard(
            t = t, today = today, modifier = Modifier.testTag("road-pending-${t.id}"),
            onClick = { onOpenPlan(t.id) },
        )
    }
    }
}

/**
 * Draws a square tile tinted with the accent colour at 14% alpha. The emoji text is half the tile
 * size, so a 36dp tile gives 18sp. The fallback Route icon is 55% of the tile, which gives 19.8dp.
 */
@Composable
fun TripGlyph(emoji: String?, size: Dp) {
    val palette = LocalPalette.current
    Box(
        modifier = Modifier.size(size).clip(chamfer6)
            .background(palette.accent.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        // Show the emoji only when it holds something other than letters, digits and dashes.
        val glyph = emoji?.takeIf { e ->
            !e.isBlank() && e.any { ch -> !ch.isLetterOrDigit() && ch != '-' }
        }
        // null, blank, "beach" or "road-trip" all fall back to the icon. A pictographic emoji
        // passes because its characters are neither letters nor digits.
        if (glyph != null) {
            Text(glyph, fontSize = (0.5f * size.value).sp)
        } else {
            Icon(
                Icons.Outlined.Route, null,
                modifier = Modifier.size((0.55f * size.value).dp), tint = palette.accent,
            )
        }
    }
}
