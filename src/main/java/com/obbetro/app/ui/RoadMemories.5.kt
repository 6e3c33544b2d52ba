package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// ─────────────────────────────────────────── Memory sheet ────────────────────────────────────────

@Composable
fun RoadMemorySheet(
    ctx: Ctx,
    tripId: Long?,
    stopId: Long?,
    kind: String,
    memory: RMemory?,
    onClose: () -> Unit,
) {
    val p = localPalette.current
    val context = LocalContext.current
    val isH = kind == "highlight"
    val trips by RoadStore.trips
    val full = RoadStore.full.value
    val (me) = load(ctx, "vacme", "/api/me")

    // Each field keeps its MutableState holder as well as a delegate. saveMemory gets the holders,
    // so the remembered save lambda reads the latest edits even though title, place, day and so on
    // are not among its remember keys.
    val titleState = remember { mutableStateOf(memory?.title ?: "") }
    var title by titleState
    val placeState = remember { mutableStateOf(memory?.place ?: "") }
    var place by placeState
    // A new memory starts on today's local day. An existing memory with no day shows an empty day
    // instead of picking one up.
    val dayState = remember { mutableStateOf(memory?.day ?: if (memory == null) RoadCore.localDay() else "") }
    var day by dayState
    val kindState = remember { mutableStateOf(MemRules.kindLabel(memory)) }
    var mKind by kindState
    val tripIdState = remember { mutableStateOf(memory?.tripId ?: tripId) }
    var selTrip by tripIdState
    val photoIdState = remember { mutableStateOf(memory?.photoId) }
    var photoId by photoIdState
    val starState = remember { mutableStateOf(memory?.star ?: isH) }
    var star by starState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    var multiOpen by remember { mutableStateOf(false) }

    // This is null when no trip is chosen. The loaded full trip is preferred when its id matches,
    // and the plain trips list is used otherwise.
    val trip = selTrip?.let { id -> full?.trip?.takeIf { it.id == id } ?: trips.firstOrNull { it.id == id } }
    // Pickable people are keyed the same way as who. Trip travellers use their k. Otherwise
    // account members become "u<id>", falling back to the session user alone when there are no
    // members.
    val people = run {
        val tt = trip?.travellers.orEmpty()
        if (tt.isNotEmpty()) tt.map { it.k to it.name } else {
            val members = jobjs(me?.get("members"))
            val pool = if (members.isEmpty()) listOfNotNull(ctx.app.session.user) else members
            // Already-tagged ids and the current user are passed to pickable along with the pool.
            // Tags that are not in "u<number>" form are ignored here.
            val tagged = memory?.who.orEmpty().mapNotNull { it.removePrefix("u").toLongOrNull() }
            val user = ctx.app.session.user
            // Guests are left out. So are entries with no id or no name; display_name wins over
            // name.
            HidePeopleRules.pickable(pool, tagged + listOfNotNull(long_(user?.get("id"))))
                .filter { !truthy(it["guest"]) }
                .mapNotNull { m ->
                    val id = long_(m["id"]) ?: return@mapNotNull null
                    "u$id" to (s(m["display_name"]) ?: s(m["name"]).orEmpty())
                }
                .filter { it.second.isNotEmpty() }
        }
    }
    // A null who means it was never set. An existing empty list stays empty and does not fall back
    // to everyone.
    var who by remember { mutableStateOf(memory?.who) }
    // An untouched who defaults to every pickable person. The first toggle turns that default into
    // an explicit list.
    val who2 = who ?: people.map { it.first }

    // A highlight is linked to the given stop, or else to the trip's latest done stop.
    val curTrip = if (isH) full?.takeIf { selTrip != null && it.trip.id == selTrip } else null
    // The explicit stopId wins over the memory's own stopId. If neither is set, or the id is not
    // among the stops, it falls back to the most recently done stop that is not deleted. The !!
    // holds because of the filter.
    val stop = curTrip?.stops?.let { stops ->
        (stopId ?: memory?.stopId)?.let { id -> stops.find { it.id == id } }
            ?: stops.filter { it.doneAt != null && it.deletedAt == null }.maxByOrNull { it.doneAt!! }
    }

    val photoPicker = rememberRoadPhotoPicker(ctx, selTrip) { photoId = it }
    // Rebuilt when the trip, stop or who2 changes, so a trip switch or a who toggle reaches
    // saveMemory.
    val save = remember(isH, ctx, trip, stop, memory, who2, onClose) {
        {
            saveMemory(isH, ctx, trip, stop, memory, who2, busyState, titleState, photoIdState, starState, onClose, placeState, kindState, dayState, tripIdState)
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            DlgBtn(save,
                modifier = Modifier.testTag("road-mem-save"),
                enabled = !busy) {
                Text(if (memory == null && !isH) "Save Memory" else "Save")
            }
        },
        modifier = Modifier.testTag("road-mem-sheet"),
        dismissButton = { DlgBtn(onClose, primary = false) { dismissLabel() } },
        title = { Text(if (isH && memory == null) "Add a Highlight" else if (isH) "Edit Highlight" else if (memory == null) "Add a Memory" else "Edit Memory") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The stop a highlight came from — its task, under the title.
                if (stop != null && (stop.task ?: "").isNotEmpty()) {
                    Text(taskLabel(stop.task), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.sp, color = p.ink3)
                }
                // Photo
                Box(Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp))
                    .background(p.ink.copy(alpha = .06f))) {
                    RoadPhoto(ctx, photoId, Modifier.fillMaxSize())
                    Row(Modifier.align(Alignment.BottomEnd).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = photoPicker,
                                        shape = RoundedCornerShape(4.dp), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)) { Text("Edit") }
                    }
                }
                RField(title, { title = it }, "Title", placeholder = "Bonfire on the beach")
                RField(place, { place = it }, "Place", placeholder = "Sagres")
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("DAY", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, color = p.ink3)
                    DeweyDate(day, { day = it })
                }
                // Trip
                if (trips.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("TRIP", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, color = p.ink3)
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Chip(selTrip == null, "None", p.ink) { selTrip = null }
                            trips.forEach { t -> Chip(selTrip == t.id, t.title ?: "Trip", p.sea) { selTrip = t.id } }
                        }
                    }
                }
                // Type (journal memories only)
                if (!isH) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("TYPE", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, color = p.ink3)
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for (s in listOf("text", "photo", "audio", "video", "sketch")) {
                                Chip(kindLabel(TREK[s]) == mKind, TREK[s]?.icon ?: s, p.olive) { mKind = TREK[s]?.icon ?: s }
                            }
                        }
                    }
                }
                // Star (journal memories)
                if (!isH) {
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(p.chalk)
                        .clickable { star = !star }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Star, null, tint = GOLD, modifier = Modifier.size(16.dp))
                        // When starred, a second star is drawn beside the first.
                        if (star) Box(Modifier.padding(start = 2.dp)) { Icon(Icons.Outlined.Star, null, tint = GOLD, modifier = Modifier.size(16.dp)) }
                        Spacer(Modifier.width(10.dp))
                        Text("Mark as highlight", fontSize = 15.sp, fontWeight = FontWeight.Medium, color = p.ink, modifier = Modifier.weight(1f))
                        Switch(star, { star = it }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = GOLD, uncheckedTrackColor = p.chalk2))
                    }
                }
                // Who with
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("WHO WITH", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, color = p.ink3)
                    // Only tagged keys found in people are named. Unknown keys stay in who2 and
                    // are still saved.
                    val names = who2.mapNotNull { u -> people.firstOrNull { it.first == u }?.second }
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(p.chalk)
                        .clickable { multiOpen = true }.padding(14.dp)) {
                        Text(names.joinToString(", ").ifEmpty { "Choose…" }, fontSize = 15.sp, color = p.ink,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        DropdownMenu(expanded = multiOpen, onDismissRequest = { multiOpen = false }) {
                            people.forEach { (k, name) ->
                                DropdownMenuItem(
                                    text = { Row(verticalAlignment = Alignment.CenterVertically) { if (who2.contains(k)) Icon(Icons.Outlined.Check, null, tint = p.olive, modifier = Modifier.size(16.dp)); Text("  $name") } },
                                    onClick = { who = if (who2.contains(k)) who2.filterNot { it == k } else who2 + k })
                            }
                        }
                    }
                }
            }
        },
        onCancel = onClose,
    )
}
