/*
 * Jetpack Compose UI for one list's Memories tab and the dialog that creates, edits and deletes
 * memories and trip highlights. MemoriesTab asks RoadStore to load the list, then narrows its
 * memories by the chosen kind and hands them to memoriesTabItems, which lays them out as Polaroid
 * cards in rows of two or four. Screen state lives in MutableState holders that are passed down,
 * so chips, buttons and cards write straight back into the tab's state. RoadMemorySheet keeps its
 * form in remembered states and passes those holders to saveMemory, which reads their current
 * values and sends the body through RoadApi; deleteMemory and toggleStar also go through RoadApi.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.shared.J
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Locale
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Place
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.platform.LocalContext
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import com.obbetro.app.Sfx
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardCapitalization

/** The six mood tones. */
private val TONES: List<Pair<Long, Long>> = listOf(
    0xFF0EA5E9 to 0xFF6366F1,
    0xFFF59E0B to 0xFFEC4899,
    0xFF10B981 to 0xFF0EA5E9,
    0xFF7C3AED to 0xFFF43F5E,
    0xFF14B8A6 to 0xFF0891B2,
    0xFF334155 to 0xFF0EA5E9,
)

/**
 * Picks a gradient from TONES by id, so a card keeps the same placeholder tint on every redraw.
 * Kotlin's % keeps the sign of the dividend, hence the +6 before the second modulo: id -7 gives
 * -1, then 5, then index 5; id 13 gives 1, then 7, then index 1.
 */
private fun tone(id: Long): Brush {
    // Index stays in range for negative ids too.
    val p = TONES[(((id % 6) + 6) % 6).toInt()]
    return Brush.linearGradient(listOf(Color((p.first)), Color((p.second))))
}

/** The Memories tab of one list. */
@Composable
fun MemoriesTab(ctx: Ctx, listId: Long) {
    // Reads the palette and subscribes to RoadStore's memories, trips and loaded-list states, so
    // this composable recomposes whenever any of them changes.
    val p = LocalPalette.current
    val memories by RoadStore.memories
    val trips by RoadStore.trips
    val loadedList by RoadStore.loadedList
    val error = RoadStore.error
    // The kind filter survives configuration changes through rememberSaveable; the add-sheet flag
    // and the selected memory use plain remember and reset when the activity is recreated.
    val kindState = rememberSaveable { mutableStateOf("all") }
    val kind by kindState
    val openSheetState = remember { mutableStateOf(false) }
    var openSheet by openSheetState
    val selectedState = remember { mutableStateOf<RMemory?>(null) }
    var selected by selectedState

    // Reloads whenever ctx.tick or listId changes, which lets a tick bump force a refresh of the
    // same list.
    LaunchedEffect(ctx.tick, listId) { RoadStore.loadList(ctx, listId) }

    // Sorted, narrowed by kind.
    val sorted = if (loadedList == listId) MemRules.sorted(memories) else emptyList()
    val shown = sorted.filter { MemRules.pass(it, kind) }
    // Maps trip id to name for card captions; with duplicate ids, associate keeps the last trip's
    // name.
    val tripName = trips.associate { it.id to it.name }
    // Screens at least 700dp wide get four cards per row, narrower ones two.
    val wide = androidx.compose.ui.platform.LocalConfiguration.current.screenWidthDp >= 700
    val cols = if (wide) 4 else 2

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("road-memories"),
        contentPadding = PaddingValues(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The trip-name map goes in as the media parameter, and the state holders go in whole so
        // the list items can set them.
        memoriesTabItems(loadedList == listId, shown, cols, sorted, p, openSheetState, kindState, error, ctx, tripName, selectedState)
    }

    // A null memory opens the sheet in create mode with kind "memory" and no trip or stop.
    if (openSheet) RoadMemorySheet(ctx, null, null, "memory", null, { openSheet = false })
    // Tapping a card sets selected, which opens the sheet in edit mode with that memory's trip,
    // stop and kind; closing clears selected.
    selected?.let {
        RoadMemorySheet(ctx, it.tripId, it.stopId, it.kind, it, { selected = null })
    }
}

// MARK: - Behavior

internal fun toggleStar(ctx: Ctx, m: RMemory) {
    // Optimistic — flip locally so the corner star responds immediately.
    RoadStore.patchMemory(m.copy(star = !m.star))
    // The request reuses the original m, so !m.star is the same new value that was just applied to
    // the local copy.
    ctx.act {
        RoadApi.patchMemory(ctx, m.id, J.obj("star" to !m.star))
    }
}

// Content of the memories LazyColumn: header, filter chips, load/error/empty states and the grid rows.
private fun LazyListScope.memoriesTabItems(
    loaded: Boolean,
    shown: List<RMemory>,
    columns: Int,
    all: List<RMemory>,
    palette: Palette,
    showAdd: MutableState<Boolean>,
    filter: MutableState<String>,
    error: MutableState<String?>,
    ctx: Ctx,
    media: Map<Long, String>,
    openMemory: MutableState<RMemory?>,
) {
    // Header row: the title shows a count of every loaded memory, not just the filtered ones.
    item(key = "top") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                val title = if (loaded) {
                    // MemRules.count builds the phrase from the total; only its first character is
                    // uppercased, with Locale.ROOT so the result does not depend on the device
                    // locale.
                    MemRules.count(all.size).replaceFirstChar { it.uppercase(Locale.ROOT) }
                } else {
                    "Memories"
                }
                Text(
                    title,
                    Modifier.testTag("road-mem-count"),
                    color = palette.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text("Trips, shows and days out", color = palette.muted, fontSize = 13.sp)
            }
            // The add button only flips showAdd; MemoriesTab reacts by composing the create sheet.
            RowBtn("+ Add Memory", BtnKind.Primary, "road-mem-add") { showAdd.value = true }
        }
    }
    item(key = "chips") {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per MemRules.FILTERS entry. A chip counts as selected when its key equals
            // the current filter, and only the "star" key gets an icon.
            for ((key, label) in MemRules.FILTERS) {
                MemChip(
                    label,
                    filter.value == key,
                    if (key == "star") Icons.Outlined.StarOutline else null,
                    "road-mem-f-$key",
                ) { filter.value = key }
            }
        }
    }
    // The three status items are mutually exclusive: a spinner while loading with no error, the
    // error line while loading failed, and the empty message once loaded with nothing left after
    // filtering.
    if (!loaded && error.value == null) {
        item(key = "load") {
            CircularProgressIndicator()
        }
    }
    if (!loaded && error.value != null) {
        item(key = "err") {
            ErrLine(error.value)
        }
    }
    if (loaded && shown.isEmpty()) {
        item(key = "empty") {
            memoriesEmptyItem(palette, filter, this)
        }
    }
    // Splits the filtered memories into rows of columns cards. With 5 memories and 2 columns, the
    // rows hold 2, 2 and 1 cards. Before loading, shown is empty, so no rows appear.
    val rows = shown.chunked(columns)
    // Each row is keyed by its first memory's id. The row index is found with indexOf and passed
    // to MemoryRowItem together with the full row list.
    items(rows, key = { r -> "r" + r.first().id }) { row ->
        MemoryRowItem(rows, columns, ctx, media, shown, openMemory)(this, rows.indexOf(row))
    }
}

private fun memoriesTabFilterChanged(kind: String, filter: MutableState<String>) {
    filter.value = kind
}

/**
 * The empty-state text depends on the filter: with "all", it prompts the user to add a first
 * memory; with any other filter, it says the filter matched nothing.
 */
@Composable
private fun memoriesEmptyItem(p: Palette, filter: MutableState<String>, itemScope: LazyItemScope) {
    Text(
        if (filter.value == "all") "Add a memory: a show, a day out, a moment from a trip."
        else "Nothing here yet.",
        color = p.muted,
        fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clip(Chamfer12)
            .border(1.dp, p.line, Chamfer12).padding(20.dp)
            .testTag("road-mem-empty"))
}

/**
 * Pill-shaped toggle chip. on sets the accent fill and the semantic selected flag, so tests and
 * accessibility services can tell which chip is active.
 */
@Composable
private fun MemChip(label: String, on: Boolean, icon: ImageVector?, tag: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    val shape = Design.pill(Chamfer6)
    Row(
        Modifier.clip(shape)
            .background(if (on) p.accentFill else p.card)
            .border(1.dp, if (on) p.accentFill else p.line, shape)
            .clickable(onClick = onClick)
            .semantics { this.selected = on }
            .testTag(tag)
            .heightIn(min = 36.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional icon is decorative and takes the same on/off tint as the label.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (on) p.onAccentFill else p.muted)
            Spacer(Modifier.width(4.dp))
        }
        Text(label, color = if (on) p.onAccentFill else p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

// Polaroid-style memory card: the memory's photo or a tinted placeholder, a star toggle,
// and the title and caption below.
@Composable internal fun Polaroid(ctx: Ctx, m: RMemory, tripName: String?, idx: Int,
                                 modifier: Modifier, onStar: () -> Unit, onClick: () -> Unit
) {
    val ink = Color(0xFF1A1F33)
    // Even idx tilts the card -1.5 degrees and odd idx tilts it 1.8 degrees, giving neighbouring
    // cards opposite tilts; a negative odd idx also falls into the 1.8 case.
    Column(
        modifier
            .rotate(if ((idx % 2) == 0) -1.5f else 1.8f)
            .shadow(6.dp, RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFFDFDF8))
            .clickable(onClick = onClick)
            .padding(start = 8.dp, end = 8.dp, top = 8.dp, bottom = 10.dp)
            .semantics {
                // The spoken label falls back to "Memory" for an empty title and adds ", starred"
                // for starred memories, so one announcement covers both.
                val nm = m.title.ifEmpty { "Memory" }
                val tag = if (m.star) ", starred" else ""
                contentDescription = "$nm$tag"
            }
            .testTag("road-mem-${m.id}"),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(2.dp)),
        ) {
            // With a photo id, RoadPhoto fills the square; otherwise the square gets the tone
            // gradient for this memory's id.
            if (m.photoId != null) {
                RoadPhoto(ctx, m.photoId, Modifier.fillMaxSize())
            } else {
                Box(Modifier.fillMaxSize().background(tone(m.id)), contentAlignment = Alignment.Center) {
                    // Placeholder icon: Place for memories tied to a trip, FavoriteBorder for the
                    // rest.
                    Icon(if (m.tripId != null) Icons.Outlined.Place else Icons.Outlined.FavoriteBorder, null,
                        Modifier.fillMaxSize(0.34f), Color.White.copy(alpha = 0.9f))
                }
            }
            // Star toggle sits over the top-left corner of the photo.
            Box(
                Modifier.align(Alignment.TopStart).size(40.dp).clip(RoundedCornerShape(50)) // 40dp touch target
                    .clickable(onClick = onStar)
                    .semantics { contentDescription = if (m.star) "Unstar" else "Star" }
                    .testTag("road-mem-star-${m.id}"),
                contentAlignment = Alignment.Center,
            ) {
                // A filled star in GOLD's colour marks starred memories; unstarred ones show a
                // translucent white outline.
                if (m.star) Icon(Icons.Filled.Star, null, Modifier.size(18.dp), Color(0xFFFFC531))
                else Icon(Icons.Outlined.StarOutline, null, Modifier.size(18.dp), Color.White.copy(alpha = 0.75f))
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(m.title.ifEmpty { "Memory" }, fontWeight = FontWeight.Bold, fontSize = 14.sp,
            color = ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Captions come from MemRules.caption with the trip name. The caption line is left out
        // entirely when the result is empty.
        val caption = MemRules.caption(m, tripName)
        if (caption.isNotEmpty())
            Text(caption, fontSize = 12.sp, color = ink.copy(alpha = 0.65f),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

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
    // The sheet runs in highlight mode only when kind is exactly "highlight"; that mode changes
    // the defaults, the stop lookup, the visible fields and the save path.
    val isH = kind == "highlight"
    val trips by RoadStore.trips
    val full = RoadStore.full.value
    val (me) = ctx.load("vacme", "/api/me")

    // These states take their initial values from memory on first composition only; later changes
    // to the memory parameter do not reset the form.
    val titleState = remember { mutableStateOf(memory?.title ?: "") }
    var title by titleState
    val placeState = remember { mutableStateOf(memory?.place ?: "") }
    var place by placeState
    // New memories default to today's local day, while an existing memory with no day starts empty
    // and shows "Pick a day".
    val dayState = remember { mutableStateOf(memory?.day ?: if (memory == null) RoadCore.localDay() else "") }
    var day by dayState
    val kindState = remember { mutableStateOf(MemRules.kindLabel(memory)) }
    var mKind by kindState
    val tripIdState = remember { mutableStateOf(memory?.tripId ?: tripId) }
    var selTrip by tripIdState
    val photoIdState = remember { mutableStateOf(memory?.photoId) }
    var photoId by photoIdState
    // A new highlight starts starred; a new journal memory starts unstarred.
    val starState = remember { mutableStateOf(memory?.star ?: isH) }
    var star by starState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    var multiOpen by remember { mutableStateOf(false) }

    // Resolves the selected trip, preferring RoadStore.full's trip when its id matches and
    // otherwise searching the trips list; no selection gives null.
    val trip = selTrip?.let { id -> full?.trip?.takeIf { it.id == id } ?: trips.firstOrNull { it.id == id } }
    // Builds the who-with choices as key-to-name pairs. A trip's travellers win when it has any.
    // Otherwise the pool is the members from /api/me, or just the session user when there are
    // none, filtered by HidePeopleRules, stripped of guests and keyed as "u<id>". People already
    // tagged and the current user are passed to pickable. For example, who ["u12", "x"] yields
    // tagged [12], because "x" has no number after the prefix.
    val people = run {
        val tt = trip?.travellers.orEmpty()
        if (tt.isNotEmpty()) tt.map { it.k to it.name } else {
            val members = jobjs(me?.get("members"))
            val pool = if (members.isEmpty()) listOfNotNull(ctx.app.session.user) else members
            val tagged = memory?.who.orEmpty().mapNotNull { it.removePrefix("u").toLongOrNull() }
            val user = ctx.app.session.user
            HidePeopleRules.pickable(pool, tagged + listOfNotNull(long_(user?.get("id"))))
                .filter { !truthy(it["guest"]) }
                .mapNotNull { m ->
                    val id = long_(m["id"]) ?: return@mapNotNull null
                    "u$id" to (s(m["display_name"]) ?: s(m["name"]).orEmpty())
                }
                .filter { it.second.isNotEmpty() }
        }
    }
    // who stays null until the user toggles someone, and while it is null who2 selects every
    // listed person, so a new memory starts with everyone ticked.
    var who by remember { mutableStateOf(memory?.who) }
    val who2 = who ?: people.map { it.first }

    // A highlight is linked to the given stop, or else to the trip's latest done stop.
    val curTrip = if (isH) full?.takeIf { selTrip != null && it.trip.id == selTrip } else null
    // Only in highlight mode, and only when the full trip matches the selected trip. An explicit
    // stop id is tried first, from the argument or the memory; if none is given or it is not
    // found, the latest done stop that is not deleted is used. The filter guarantees doneAt is set
    // before maxByOrNull compares it.
    val stop = curTrip?.stops?.let { stops ->
        (stopId ?: memory?.stopId)?.let { id -> stops.find { it.id == id } }
            ?: stops.filter { it.doneAt != null && it.deletedAt == null }.maxByOrNull { it.doneAt!! }
    }

    // The picker is bound to the selected trip and writes the chosen photo id into the form.
    val photoPicker = rememberRoadPhotoPicker(ctx, selTrip) { photoId = it }
    // The state holders are not remember keys because saveMemory reads their .value at click time,
    // so typed edits are picked up without rebuilding the lambda. Values passed by value, such as
    // trip, stop and who2, are keys so a fresh lambda captures them.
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
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Delete only appears when editing an existing memory; it closes the sheet and
                // deletes with an undo.
                if (memory != null) DangerBtn({ deleteMemory(memory, onClose, ctx, isH) }, Modifier.testTag("road-mem-delete"), content = ComposableSingletonsRoadMemories.lambda239435201)
                DlgBtn(onClose, primary = false) { Text("Cancel") }
            }
        },
        title = { Text(if (isH && memory == null) "Add a Highlight" else if (isH) "Edit Highlight" else if (memory == null) "Add a Memory" else "Edit Memory") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The stop a highlight came from — its name, under the title.
                if (stop != null && stop.name.isNotEmpty()) {
                    Text(stop.name, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.sp, color = p.muted)
                }
                // Photo
                Box(Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp))
                    .background(p.ink.copy(alpha = .06f))) {
                    // The photo preview shows only when a photo id is set; the Edit button
                    // launches the picker either way.
                    photoId?.let { RoadPhoto(ctx, it, Modifier.fillMaxSize()) }
                    Row(Modifier.align(Alignment.BottomEnd).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = photoPicker,
                                        shape = RoundedCornerShape(4.dp), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)) { Text("Edit") }
                    }
                }
                MemField(title, { title = it }, "Title", "road-mem-title", "Bonfire on the beach")
                MemField(place, { place = it }, "Place", "road-mem-place", "Sagres")
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("DAY", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, color = p.muted)
                    // The box shows MemRules.dayLabel of the chosen day, or "Pick a day" when that
                    // label is empty. The picker opens on the current day or on nothing, uses the
                    // PAST kind, and writes its result back into day.
                    MemBox(MemRules.dayLabel(day).ifEmpty { "Pick a day" }, "road-mem-day") { DatePick.pick("Day", day.ifEmpty { null }, DatePickRules.Kind.PAST) { day = it } }
                }
                // Trip
                if (trips.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("TRIP", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, color = p.muted)
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // "None" clears the trip, and each trip chip selects its id; nameless
                            // trips are labelled "Trip".
                            MemChip("None", selTrip == null, null, "road-mem-trip-none") { selTrip = null }
                            trips.forEach { t -> MemChip(t.name.ifEmpty { "Trip" }, selTrip == t.id, null, "road-mem-trip-${t.id}") { selTrip = t.id } }
                        }
                    }
                }
                // Type (journal memories only)
                if (!isH) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("TYPE", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, color = p.muted)
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Type chips come from MemRules.KINDS, and the highlighted chip is the
                            // one whose label equals mKind.
                            for (k in MemRules.KINDS) {
                                MemChip(k, k == mKind, null, "road-mem-kind-$k") { mKind = k }
                            }
                        }
                    }
                }
                // Star (journal memories)
                if (!isH) {
                    // Tapping anywhere on the row toggles star, as does the switch; while star is
                    // on, a second star icon appears next to the first.
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(p.bg2)
                        .clickable { star = !star }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Star, null, tint = GOLD, modifier = Modifier.size(16.dp))
                        if (star) Box(Modifier.padding(start = 2.dp)) { Icon(Icons.Outlined.Star, null, tint = GOLD, modifier = Modifier.size(16.dp)) }
                        Spacer(Modifier.width(10.dp))
                        Text("Mark as highlight", fontSize = 15.sp, fontWeight = FontWeight.Medium, color = p.ink, modifier = Modifier.weight(1f))
                        Switch(star, { star = it }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = GOLD, uncheckedTrackColor = p.line))
                    }
                }
                // Who with
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("WHO WITH", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, color = p.muted)
                    // Turns the selected keys into names, skipping keys no longer in people, so
                    // stale tags drop out of the summary.
                    val names = who2.mapNotNull { u -> people.firstOrNull { it.first == u }?.second }
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(p.bg2)
                        .clickable { multiOpen = true }.padding(14.dp)) {
                        Text(names.joinToString(", ").ifEmpty { "Choose…" }, fontSize = 15.sp, color = p.ink,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        DropdownMenu(expanded = multiOpen, onDismissRequest = { multiOpen = false }) {
                            // Each item toggles its key in who2 and stores the result in who,
                            // fixing the selection from then on.
                            people.forEach { (k, name) ->
                                DropdownMenuItem(
                                    text = { Row(verticalAlignment = Alignment.CenterVertically) { if (who2.contains(k)) Icon(Icons.Outlined.Check, null, tint = p.ok, modifier = Modifier.size(16.dp)); Text("  $name") } },
                                    onClick = { who = if (who2.contains(k)) who2.filterNot { it == k } else who2 + k })
                            }
                        }
                    }
                }
            }
        },
        onClose = onClose,
    )
}

/** The star yellow the polaroids use. */
private val GOLD = Color(0xFFFFC531)

/** Saves the sheet as a trip highlight or as a memory, creating it or patching [memory]. */
private fun saveMemory(
  highlight: Boolean,
  ctx: Ctx,
  trip: RTrip?,
  stop: RStop?,
  memory: RMemory?,
  who: List<String>,
  saving: MutableState<Boolean>,
  title: MutableState<String>, photoId: MutableState<Long?>,
  star: MutableState<Boolean>,
  onClose: () -> Unit,
  city: MutableState<String>, region: MutableState<String>,
  day: MutableState<String>,
  tripId: MutableState<Long?>,
) {
  // Drops repeat taps while a save is in flight. saving is reset only on error, because a
  // successful save closes the sheet.
  if (saving.value) return
  if (highlight) {
    // A highlight needs a photo or some non-blank caption, and it needs a resolved trip; otherwise
    // the user gets a toast and nothing is sent.
    if (title.value.isBlank() && photoId.value == null) {
      ctx.toast("Add a photo or a caption."); return
    }
    val t = trip ?: run { ctx.toast("Open the trip first."); return }
    saving.value = true
    // The highlight title comes from MemRules.highlightTitle with the caption, the stop name and
    // the trip name, which falls back to "Trip". The day keeps the memory's own day, or else
    // RoadStore.today. who is sent as a mutable copy.
    val body = J.obj(
      "trip_id" to t.id,
      "stop_id" to stop?.id,
      "kind" to "highlight",
      "title" to MemRules.highlightTitle(
        title.value, stop?.name, t.name.ifEmpty { "Trip" }
      ),
      "photo_id" to photoId.value,
      "day" to (memory?.day ?: RoadStore.today.value),
      "star" to star.value,
      "who" to who.toMutableList(),
    )
    ctx.tryAct(
      block = {
        if (memory == null) {
          // client_id is added only when creating, so patches never carry it.
          body["client_id"] = RoadApi.cid()
          RoadApi.addMemory(ctx, body)
        } else {
          RoadApi.patchMemory(ctx, memory.id, body)
        }
        onClose()
        ctx.note("Highlight saved")
      },
      onErr = {
        saving.value = false
        if (it != null) ctx.toast(it)
      },
    )
  } else {
    // Journal memories need a non-blank title, and the title is sent trimmed.
    val text = title.value.trim()
    if (text.isEmpty()) {
      ctx.toast("Give it a title."); return
    }
    saving.value = true
    // An empty day is sent as null; the trip id comes from the sheet's trip chips.
    val body = J.obj(
      "kind" to "memory",
      "title" to text,
      "place" to MemRules.placeFor(city.value, region.value),
      "day" to day.value.ifEmpty { null },
      "photo_id" to photoId.value,
      "who" to who.toMutableList(),
      "star" to star.value,
      "trip_id" to tripId.value,
    )
    ctx.tryAct(
      block = {
        if (memory != null) {
          RoadApi.patchMemory(ctx, memory.id, body)
          onClose()
        } else {
          body["client_id"] = RoadApi.cid()
          // Create path: closes the sheet, then plays the tick sound when RoadStore.ding is on,
          // with any error from Sfx.tick swallowed by runCatching. Last comes an undo that deletes
          // the memory just returned by addMemory.
          val created = RoadApi.addMemory(ctx, body)
          onClose()
          if (RoadStore.ding.value) runCatching { Sfx.tick() }
          ctx.undo("Memory added.") { deleteMemoryAction(ctx, created) }
        }
      },
      onErr = {
        saving.value = false
        if (it != null) ctx.toast(it)
      },
    )
  }
}

/** Closes the sheet and deletes the memory, offering an undo. */
private fun deleteMemory(memory: RMemory?, onClose: () -> Unit, ctx: Ctx, highlight: Boolean) {
  // Returns without doing anything for a null memory. The memory is captured before the sheet
  // closes, so undo restores that snapshot.
  val m = memory ?: return
  // The sheet closes before the delete request, so the dialog is gone even while the request is
  // still running.
  onClose()
  ctx.act {
    RoadApi.deleteMemory(ctx, m.id)
    // The undo message names a highlight or a memory to match the sheet's mode.
    ctx.undo(if (highlight) "Highlight deleted" else "Memory deleted") { restoreMemoryAction(ctx, m) }
  }
}

@Composable
private fun MemLbl(t: String) {
    Text(t, color = LocalPalette.current.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun MemField(v: String, on: (String) -> Unit, label: String, tag: String, ph: String) {
    // Single-line field with sentence capitalisation. Text pasted past the cap is silently
    // truncated to its first 120 characters.
    OutlinedTextField(
        value = v,
        // Input is capped at 120 characters.
        onValueChange = { on(it.take(120)) },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        placeholder = { Text(ph) },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        singleLine = true,
        shape = Chamfer6,
        colors = tfColors(),
    )
}

/**
 * Read-only field look-alike with the same height, shape and border as the other inputs. It shows
 * a one-line label and hands taps to onClick, which the day row uses to open the date picker.
 */
@Composable
private fun MemBox(shown: String, tag: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(Chamfer6)
            .background(p.card)
            .border(1.dp, p.line, Chamfer6)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp)
            .testTag(tag),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(shown, color = p.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
