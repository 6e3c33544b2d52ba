/*
 * Builds the start-trip screen as lazy-list items and runs a coroutine that suggests a saved store
 * from the device location. The caller owns the MutableState holders and both selection lists. It
 * passes them into the items, the suggestion item and suggest, which read and write them through
 * the small helpers below. Writing a state value makes Compose recompose whatever reads it. The
 * Start button hands the gathered selections, typed store name, pick and location to
 * confirmStoreChoice.
 */
package com.obbetro.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.truthy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Thin accessors over the shared state holders; each reads or assigns value and does nothing else.
 */
private fun readHere(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value

private fun readGeoNote(state: MutableState<String>): String = state.value

private fun readHit(state: MutableState<StoreSuggest.Hit?>): StoreSuggest.Hit? = state.value
private fun writeHit(state: MutableState<StoreSuggest.Hit?>, value: StoreSuggest.Hit?) { state.value = value }
private fun writeGeoNote(state: MutableState<String>, value: String) { state.value = value }
private fun writeHere(state: MutableState<Pair<Double, Double>?>, value: Pair<Double, Double>?) { state.value = value }

// Looks up saved stores near the current location; the outcome lands in the note or the hit.
internal fun suggest(
    scope: CoroutineScope,
    ctx: Context,
    onSuggest: suspend (Double, Double) -> Map<String, Any?>,
    geoNote: MutableState<String>,
    here: MutableState<Pair<Double, Double>?>,
    hit: MutableState<StoreSuggest.Hit?>,
): Job = scope.launch {
    // This note is shown while the location lookup runs. When a hit is found, the note is not
    // rewritten here; only hit changes.
    writeGeoNote(geoNote, "Finding nearby saved stores\u2026")
    val loc = StoreSuggest.locate(ctx)
    // With no location the job ends here, so here, hit and the server call are all left untouched.
    if (loc == null) {
        writeGeoNote(geoNote, "Location was not shared. Pick the store yourself.")
        return@launch
    }
    // The position is stored before the server call, so here holds it even when the call fails or
    // finds nothing, as the no-match note promises.
    writeHere(here, Pair(loc.latitude, loc.longitude))
    // Any Exception thrown by onSuggest ends the job with the connection note; hit stays as it
    // was.
    val pack = try {
        onSuggest(loc.latitude, loc.longitude)
    } catch (e: Exception) {
        writeGeoNote(geoNote, "Store suggestions need a connection.")
        return@launch
    }
    // A null result from StoreSuggest.hit leads to the no-match note instead of a hit.
    val h = StoreSuggest.hit(pack)
    if (h != null) {
        writeHit(hit, h)
    } else {
        writeGeoNote(
            geoNote,
            "No saved store nearby. Pick one, or add this store " +
                "(its location will be saved for next time).",
        )
    }
}

private fun readId(state: MutableState<Long?>): Long? = state.value

private fun readShowStore(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowStore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStoreName(state: MutableState<String>): String = state.value
private fun writeStoreName(state: MutableState<String>, value: String) { state.value = value }

/** The value as text: a string as is, anything else (or nothing) as [default]. */
private fun Any?.str(default: String = ""): String = this as? String ?: default

internal fun LazyListScope.startTripItems(
    context: Context,
    scope: CoroutineScope,
    onSuggest: suspend (Double, Double) -> Map<String, Any?>,
    geoLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    running: List<Map<String, Any?>>,
    saved: List<Map<String, Any?>>,
    recent: List<Map<String, Any?>>,
    picks: List<Map<String, Any?>>,
    myId: Long?,
    onOpenTrip: (Long) -> Unit,
    onStartTrip: (Any?) -> Unit,
    onSaveRecent: (Any?, Any?, Any?, Any?) -> Unit,
    p: Palette,
    pickState: MutableState<Long?>,
    showStore: MutableState<Boolean>,
    storeName: MutableState<String>,
    geoNote: MutableState<String>,
    here: MutableState<Pair<Double, Double>?>,
    hit: MutableState<StoreSuggest.Hit?>,
    savedSel: SnapshotStateList<Long>,
    recentSel: SnapshotStateList<Long>,
) {
    // The name falls back to "?" when "nam" is missing or not a String. The address turns empty or
    // non-string values into null.
    fun name(m: Map<String, Any?>) = m["nam"].str("?")
    fun addr(m: Map<String, Any?>) = m["adr"].str().ifEmpty { null }

    // The running trips share one list item whose cards are drawn in a loop, and the section
    // appears only when there is at least one trip.
    if (running.isNotEmpty()) item {
        Caps("Trips Running Now")
        running.forEach { t ->
            AtCard(modifier = Modifier.padding(top = 6.dp), color = p.tick,
                onClick = {
                    val id = long_(t["id"])
                    if (id != null) onOpenTrip(id)
                }) {
                // The title is the store map's "name" turned into text, or "Shopping" when there
                // is no store map or no name.
                Text((o(t["store"])?.get("name") ?: "Shopping").toString(),
                    color = p.text, fontWeight = FontWeight.Bold)
                Text(
                    if (idEq(t["shopper_id"], myId)) "Your Trip · Tap to Open"
                    else "Someone is Shopping · Tap to Add Items",
                    color = p.muted, fontSize = 13.sp,
                )
            }
        }
    }

    item {
        Text("This trip is", style = MaterialTheme.typography.labelLarge)
    }

    item {
        Picks { storeOptionsContent(picks, pickState, showStore) }
        // The store-name field is composed only while showStore is true.
        if (readShowStore(showStore)) {
            PlainField(readStoreName(storeName), {
                // Input is cut to its first 60 characters, so pasting 75 characters keeps only the
                // first 60.
                writeStoreName(storeName, it.take(60))
            }, "Store Name", modifier = Modifier.padding(top = 8.dp),
                tag = "store-name",
                contentDescription = "Store name")
        }
    }

    // This item gets the same note, location and hit states that suggest writes.
    item { suggestStoreItem(context, scope, onSuggest, geoLauncher, p, geoNote, here, hit) }

    item { Spacer(Modifier.height(6.dp)); HRule(); Spacer(Modifier.height(6.dp)) }

    // With nothing saved, a note stands in for the list.
    if (saved.isEmpty()) item { NotePill(
        "No Stores Listed. Those You Shop At Most Can Be Saved Here, And Start A Trip In One Tap.",
    ) }
    // Saved keys are the bare id, while recent keys carry an "r" prefix. A store id 7 in both
    // lists thus becomes "7" and "r7", keeping keys unique in one LazyListScope.
    items(saved, key = { "${it["id"]}" }) { s ->
        SelectorTile(
            name(s), s["aut"].truthy(), false,
            savedSel.any { idEq(s["id"], it) },
            null, p, subtitle = addr(s),
        ) {
            // The tap toggles a single choice. With [3] selected, tapping 5 gives [5], and tapping
            // 5 again gives [].
            long_(s["id"])?.let { id ->
                val had = savedSel.any { idEq(s["id"], it) }
                savedSel.clear()    // one store only
                if (!had) savedSel.add(id)
            }
        }
    }

    // The recent section, including its heading and note, appears only when recent has entries.
    if (recent.isNotEmpty()) {
        item { SectionHead("Start a new trip") }
        items(recent, key = { "r${it["id"]}" }) { s ->
            SelectorTile(
                name(s), s["aut"].truthy(), false,
                recentSel.any { idEq(s["id"], it) },
                null, p, subtitle = addr(s),
            ) {
                // Same single-choice toggle as the saved list, on recentSel. A row whose id long_
                // cannot read ignores taps.
                long_(s["id"])?.let { id ->
                    val had = recentSel.any { idEq(s["id"], it) }
                    recentSel.clear()   // one store only
                    if (!had) recentSel.add(id)
                }
            }
        }
        item {
            Text(
                "Everyone on the list hears that you started and finished " +
                    "shopping (unless they turned it off). Only " +
                    "these people see the store. Saved as your default.",
                color = p.muted, fontSize = 13.sp,
            )
        }
    }

    // The Start button passes both selection lists, the typed name, the pick and the stored
    // location to confirmStoreChoice.
    item {
        Spacer(Modifier.height(8.dp))
        GradButton("Start", modifier = Modifier.testTag("tripgo"),
            icon = Icons.Outlined.ShoppingCart) {
            confirmStoreChoice(savedSel, onStartTrip, onSaveRecent, recent, recentSel,
                showStore, storeName, pickState, here)
        }
    }
}
