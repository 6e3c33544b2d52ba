/*
 * Shows a dialog for creating, viewing or deleting one road memory, or a highlight taken at the
 * current stop. The form fields live in local Compose state seeded from the edited memory, which
 * is looked up by openId in RoadStore.memories; trips and stops come from RoadData flows. Photos
 * come from the system picker or, in highlight mode, from the camera after a permission check, and
 * each result is turned into a stored photo by MemRules.photoFromUri. Deleting removes the memory
 * from RoadStore, sends a tombstone through RoadData.bump, deletes its photo, then calls onDeleted
 * and onClose in that order.
 */
package com.obbetro.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

// Road memories. A memory is one worth keeping: a place, a date, who was there,
// a photo and a caption. Standalone, or linked to a Trip.
@Composable
fun RoadMemorySheet(
    profileId: String,
    variant: RoadVariant,
    scopeTripId: Long?,
    openId: Long,
    forHighlight: Boolean,
    onSaved: (() -> Unit)?,
    onDeleted: (() -> Unit)?,
    onHighlightPromoted: ((Long, Boolean) -> Unit)?,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val memories by RoadStore.memories.collectAsState()
    val stops by RoadData.observeStops().collectAsState(initial = emptyList())
    val allTrips by RoadData.observeTrips().collectAsState(initial = emptyList())
    val palette = remember { Palettes.get(RD, scopeId = profileId) }

    val all = memories
    // An openId of zero or less, or one not found in the store, leaves editing null, so the sheet
    // behaves as a new memory.
    val editing = if (openId > 0) all.firstOrNull { it.id == openId } else null
    val isHighlight = forHighlight || editing?.kind == "highlight"
    // These remember calls have no keys, so each field is seeded once from editing on first
    // composition; later changes to the store do not reset what the user has typed.
    var title by remember { mutableStateOf(editing?.title ?: "") }
    var place by remember { mutableStateOf(editing?.place ?: "") }
    var day by remember { mutableStateOf(editing?.day ?: RD.today()) }
    val defaultKind =
        if (isHighlight) "highlight" else if (variant == RoadVariant.EXPLORING) "postcard" else "story"
    var kind by remember { mutableStateOf(editing?.kind ?: defaultKind) }
    var who by remember { mutableStateOf(editing?.who ?: emptyList()) }
    // Falls back to scopeTripId both for a new memory and for an edited one whose tripId is null,
    // e.g. tripId null with scope 5 links trip 5.
    var tripLink by remember { mutableStateOf(editing?.tripId ?: scopeTripId) }
    var someday by remember { mutableStateOf(editing?.someday ?: false) }
    var photo by remember { mutableStateOf(editing?.photo) }
    var confirmDel by remember { mutableStateOf(false) }
    // Recomputed on every composition; it is null while tripLink is null, or until the trips flow
    // has emitted a matching trip, since it starts as an empty list.
    val linkedTrip = allTrips.find { it.id == tripLink }

    // Photo: the camera for a highlight, the picker otherwise.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick gives a null uri, and a null from photoFromUri leaves the current photo in
    // place.
    val photoPicker = rememberLauncherForActivityResult(PickVisualMedia()) { uri -> uri?.let { MemRules.photoFromUri(ctx, it)?.let { p -> photo = p } } }
    // The callback reads cameraUri, so it must be set before the launch; ok is false when the user
    // backs out, and then nothing changes.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) cameraUri?.let { MemRules.photoFromUri(ctx, it)?.let { p -> photo = p } } }
    // On grant this repeats the direct camera path in addPhoto; a denial does nothing.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) { val uri = MemRules.newPhotoUri(ctx); cameraUri = uri; cameraLauncher.launch(uri) }
    }
    // Chooses by forHighlight only, not isHighlight, so editing a highlight opened without
    // forHighlight uses the picker.
    val addPhoto: () -> Unit = {
        if (forHighlight) {
            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            if (granted) { val uri = MemRules.newPhotoUri(ctx); cameraUri = uri; cameraLauncher.launch(uri) }
            else cameraPermLauncher.launch(Manifest.permission.CAMERA)
        } else photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    // The auto-tag is the stop you are at.
    val autoStop: RStop? = remember(forHighlight, stops) { if (forHighlight) (stops.firstOrNull { it.doneAt?.take(10) == RD.today() } ?: stops.firstOrNull { it.at.today() }) else null }

    // Not remembered, so the chips are fetched again on each composition for this profile.
    val who0 = RoadRules.whoChips(profileId)

    // Removes the memory being edited, then closes the sheet.
    fun delete() {
        // Deletion needs an existing memory; for a new one this returns without doing anything.
        val m = editing ?: return
        RoadStore.updateMemories { it.filterNot { x -> x.id == m.id } }
        // The wire copy carries deletedAt set to the current clock seconds, so the removal travels
        // as a tombstone rather than a plain absence.
        RoadData.bump(Tables.ROAD_MEMORIES, RoadRules.memoryWire(m.copy(deletedAt = Clock.nowSec())))
        m.photo?.let { RoadPhotos.deletePhotos(ctx, listOf(it)) }
        // onDeleted runs before onClose, so callers see the deletion while the sheet is still
        // open.
        onDeleted?.invoke()
        onClose()
    }

    // Four titles: editing a highlight gives "Highlight", editing anything else gives "Memory",
    // and a new one gets the same word with "New" in front.
    Dlg(title = if (editing != null) (if (isHighlight) "Highlight" else "Memory") else (if (isHighlight) "New Highlight" else "New Memory"), onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Photo: tap it to remove it.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                if (photo != null) {
                    Box(
                        modifier = Modifier.size(96.dp).clip(Chamfer6).border(1.dp, palette.accent, Chamfer6)
                            .clickable { photo = null }.semantics { contentDescription = "Remove photo" }
                            .testTag("road-mem-photo"),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The !! is needed because photo is a delegated var, which Kotlin cannot
                        // smart-cast after the null check above.
                        RoadPhoto(ctx, photo!!, Modifier.fillMaxSize())
                        Text("Tap to Remove", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                                .background(Color(0x99000000)).padding(4.dp))
                    }
                }
                // Always the camera icon, labelled Camera or Photo.
                Column(
                    modifier = Modifier.size(96.dp).clip(Chamfer6).background(palette.card).border(1.dp, palette.line, Chamfer6)
                        .clickable { addPhoto() }.semantics { contentDescription = "Add photo" }
                        .testTag("road-mem-addphoto"),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                ) {
                    Icon(Icons.Outlined.PhotoCamera, contentDescription = null, modifier = Modifier.size(28.dp), tint = palette.accent)
                    Text(text = if (forHighlight) "Camera" else "Photo", color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            // In highlight mode both the label and the hint read "Caption".
            MemField(title, { title = it }, if (forHighlight) "Caption" else "Title", "road-mem-title",
                if (forHighlight) "Caption" else "e.g. Hamilton with the kids")

            // Auto-tag: the stop you are at, by name, and the day of the linked trip.
            if (forHighlight && autoStop != null) {
                // Counts from the trip's startDay to the stop's done date, taken as the first ten
                // characters of doneAt, or to today if the stop is not done, plus one. A
                // difference of 0 gives Day 1, and any result of 0 or less is dropped by takeIf,
                // so no day is shown.
                val dayNo = if (linkedTrip != null) {
                    (RoadCore.diffDays(linkedTrip.startDay, autoStop.doneAt?.take(10) ?: RoadStore.today.value) + 1).takeIf { it > 0 }
                } else null
                Row(modifier = Modifier.testTag("road-mem-autotag"), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Place, null, Modifier.size(16.dp), palette.muted)
                    Spacer(Modifier.width(4.dp))
                    // listOfNotNull drops a missing day, so the row can show the stop name alone.
                    Text(listOfNotNull(autoStop.name, dayNo?.let { "Day $it" }).joinToString(" · "), color = palette.muted, fontSize = 13.sp)
                }
            }

            if (!forHighlight) {
                MemField(place, { place = it }, "Place", "road-mem-place", "Where")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        MemLbl("When")
                        // An empty label from dayLabel falls back to the prompt text.
                        val dayStr = MemRules.dayLabel(day).ifEmpty { "Pick a day" }
                        // The picker is limited to past days, and its result replaces day.
                        MemBox(dayStr, "road-mem-day") { DatePick.pick("When", day, DatePickRules.Kind.PAST) { day = it } }
                    }
                    Column(Modifier.weight(1f)) {
                        MemLbl("Kind")
                        // This menu state lives inside the non-highlight branch, so it is dropped
                        // whenever that branch leaves the composition.
                        var ddOpen by remember { mutableStateOf(false) }
                        Box {
                            // Shows the stored kind as it is, even one not in KINDS, such as
                            // "highlight" when a highlight is edited without forHighlight.
                            MemBox(kind, "road-mem-kind") { ddOpen = true }
                            DropdownMenu(expanded = ddOpen, onDismissRequest = { ddOpen = false }) {
                                MemRules.KINDS.forEach { k ->
                                    DropdownMenuItem(
                                        text = { Text(k) },
                                        onClick = { kind = k; ddOpen = false },
                                        modifier = Modifier.testTag("road-mem-kind-$k"),
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Who: a quick multi-pick.
            if (who0.isNotEmpty()) {
                MemLbl(if (forHighlight) "Who Was There" else "Who")
                Picks {
                    // Each chip is destructured into a name and an element, and selection is
                    // tracked by name.
                    who0.forEach { (nm, el) ->
                        Pick(el, who.contains(nm), "road-mem-who-$nm") {
                            // The contains check means a name is never added twice; tapping again
                            // removes it.
                            who = if (who.contains(nm)) who - nm else who + nm
                        }
                    }
                }
            }

            // Trip link.
            if (!forHighlight) {
                MemLbl("Link to a Trip (optional)")
                var tripDlg by remember { mutableStateOf(false) }
                Box {
                    // Shows "None" when there is no link or the linked trip is not loaded, and
                    // "Trip" when its name is empty.
                    val tname = linkedTrip?.name?.ifEmpty { "Trip" } ?: "None"
                    MemBox(tname, "road-mem-trip") { tripDlg = true }
                    DropdownMenu(expanded = tripDlg, onDismissRequest = { tripDlg = false }) {
                        DropdownMenuItem(text = { Text("None") }, onClick = { tripLink = null; tripDlg = false })
                        // Deleted trips are left out of the menu, but a link that is already set
                        // to one still resolves through linkedTrip.
                        allTrips.filter { it.deletedAt == null }.forEach { t ->
                            DropdownMenuItem(text = { Text(t.name.ifEmpty { "Trip" }) }, onClick = { tripLink = t.id; tripDlg = false }, modifier = Modifier.testTag("road-mem-trip-${t.id}"))
                        }
                    }
                }
            }

            // Star. For a highlight this puts it at the top of the trip report.
            Row(
                modifier = Modifier.fillMaxWidth().clip(Chamfer6)
                    .clickable { someday = !someday }
                    .heightIn(min = 48.dp).testTag("road-mem-startog"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The switch and the row click both flip someday, so either one toggles the star.
                Switch(checked = someday, onCheckedChange = { someday = it })
                Spacer(Modifier.width(10.dp))
                Icon(if (someday) Icons.Filled.Star else Icons.Outlined.StarOutline, contentDescription = null, modifier = Modifier.size(18.dp), tint = if (someday) Color(0xFFFFC531) else palette.muted)
                Spacer(Modifier.width(4.dp))
                Text(if (forHighlight) "Trip highlight (top of the report)" else "Starred", color = palette.text, fontSize = 14.sp)
            }
            // Shown only in highlight mode, below the star row.
            if (forHighlight) Text("When you finish the trip, highlights become Memories in this list, with the place, date and who was there.", color = palette.muted, fontSize = 13.sp, lineHeight = 18.sp)

            // Delete, with a confirm step first.
            if (editing != null) {
                // The first tap only shows the confirm row; delete() runs from the second step.
                if (!confirmDel) {
                    TextButton(onClick = { confirmDel = true }, modifier = Modifier.testTag("road-mem-del")) {
                        Icon(Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(18.dp), tint = palette.danger)
                        Spacer(Modifier.width(6.dp))
                        Text(if (forHighlight) "Delete Highlight" else "Delete Memory", color = palette.danger, fontWeight = FontWeight.Bold)
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Delete it?", color = palette.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        // Cancel returns to the plain delete button and leaves the memory
                        // untouched.
                        DlgBtn(onClick = { confirmDel = false }) { Text("Cancel") }
                        DangerBtn(onClick = { delete() }, modifier = Modifier.testTag("road-mem-delok")) { Text("Delete") }
                    }
                }
            }
        }
    }
}
