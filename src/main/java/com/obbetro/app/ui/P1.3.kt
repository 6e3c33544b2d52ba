package com.obbetro.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.idEq
import com.obbetro.shared.long
import com.obbetro.shared.o
import com.obbetro.shared.truthy

@Composable
private fun storeOptionsContent(
    known: List<Map<String, Any?>>,
    chosen: MutableState<Long?>,
    adding: MutableState<Boolean>,
) {
    // Add mode overrides any chosen id, so this shows as selected only with no id and not adding.
    Pick("No Particular Store", chosen.value == null && !adding.value, "store-none") {
        chosen.value = null; adding.value = false
    }
    known.forEach { s ->
        val name = s["name"].toString()
        Pick(name, idEq(chosen.value, s["id"]) && !adding.value) {
            // Picking an existing store leaves add mode.
            chosen.value = long(s["id"]); adding.value = false
        }
    }
    // Add mode keeps the previous id; confirmStoreChoice ignores it while adding.
    Pick("+ Add a Store…", adding.value, "store-new") { adding.value = true }
}

/** "Suggest Store from My Location" button and its note. */
@Composable
private fun suggestStoreItem(
    ctx: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    onError: (Any?, Any?, Any?) -> Unit,
    locationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    palette: Palette,
    suggestNote: MutableState<String>,
    chosen: MutableState<Long?>,
    suggestedHit: MutableState<StoreSuggest.Hit?>,
) {
    // The lambda is rebuilt only when one of these keys changes; the MutableState holders it
    // captures are not keys.
    val request = remember(ctx, scope, onError, locationPermissionLauncher) {
        { suggestOrRequestLocation(ctx, locationPermissionLauncher, scope, onError,
            suggestNote, chosen, suggestedHit) }
    }
    OutlinedButton(onClick = request, modifier = Modifier.testTag("store-suggest"),
        shape = Chamfer12) {
        Icon(Icons.Outlined.LocationOn, null, modifier = Modifier.size(18.dp), tint = palette.accent)
        Spacer(Modifier.width(6.dp)); Text("Suggest Store from My Location", color = palette.text)
    }
    if (suggestNote.value.isNotEmpty())
        Text(suggestNote.value, modifier = Modifier.padding(top = 4.dp).testTag("store-geo-note"),
            color = palette.muted, fontSize = 13.sp)
}

/** Already granted → run the suggest; otherwise ask for coarse location. */
private fun suggestOrRequestLocation(
    ctx: android.content.Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: kotlinx.coroutines.CoroutineScope,
    onError: (Any?, Any?, Any?) -> Unit,
    suggestNote: MutableState<String>,
    chosen: MutableState<Long?>,
    suggestedHit: MutableState<StoreSuggest.Hit?>,
) {
    if (StoreSuggest.granted(ctx)) {
        suggest(scope, ctx, onError, suggestNote, chosen, suggestedHit)
    } else {
        // Only coarse location is requested here; this branch starts the permission prompt and
        // does not run the suggest itself.
        launcher.launch(arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}

private fun confirmStoreChoice(
    readers: SnapshotStateList<Any?>,
    onError: (String) -> Unit,
    onCreate: (Long?, Map<String, Any?>?, List<Any?>, List<Any?>?) -> Unit,
    frozen: List<Any?>,
    frozenIds: SnapshotStateList<Any?>,
    addingNewStore: MutableState<Boolean>,
    newStoreName: MutableState<String>,
    selectedStoreId: MutableState<Long?>,
    suggestCoords: MutableState<Pair<Double, Double>>,
) {
    // A non-null result is an error message; onCreate is then never called.
    val err = R2BTrip.check(addingNewStore.value, newStoreName.value, readers.size)
    if (err != null) { onError(err); return }
    // A new store is sent as a map; only a chosen existing store is sent as its id.
    val chosenStoreId = if (addingNewStore.value) null else selectedStoreId.value
    // Built even when an existing store is chosen, but passed on only while adding a new one.
    val newStore = StoreSuggest.newStore(newStoreName.value.trim(), suggestCoords.value)
    onCreate(chosenStoreId,
        if (addingNewStore.value) newStore else null,
        readers.toList(),
        if (frozen.isNotEmpty()) frozenIds.toList() else null)
}

private fun chooseSuggestedHit(
    h: StoreSuggest.Hit,
    suggestedHit: MutableState<StoreSuggest.Hit?>,
    selectedStoreId: MutableState<Long?>,
    suggestNote: MutableState<String>,
) {
    // Accepting a hit clears it, selects its id and replaces the note with what StoreSuggest.setTo
    // reports.
    suggestedHit.value = null
    selectedStoreId.value = h.id
    suggestNote.value = StoreSuggest.setTo(h)
}

/** Shopping screen for a trip. */
@Composable fun ShopScreen(
    trip: Map<String, Any?>?, pages: List<Map<String, Any?>>, me: Long?,
    error: String?, onBack: () -> Unit,
    ops: ItemOps, onAdd: (Long?, String) -> Unit,
    onEnd: () -> Unit,
    onRestart: () -> Unit,
    who: String? = null,
) {
    val p = LocalPalette.current
    val t = o(trip?.get("trip"))
    val isMine = idEq(t?.get("shopper_id"), me)
    val ended = t?.get("ended_at") != null
    // Only lists with a truthy can_write are offered.
    val lists = objs(t?.get("lists")).filter { truthy(it["can_write"]) }
    // Selected writable list, reset when the lists change.
    val picked = remember(lists) { mutableStateOf(long(lists.firstOrNull()?.get("id"))) }
    // The title falls back to "Shopping" when the trip has no store name.
    Page(o(t?.get("store"))?.get("name")?.toString() ?: "Shopping", null, onBack) {
        shopScreenContent(t, error, trip, isMine, who, ended, lists, onAdd, picked, onRestart, onEnd, pages, p, ops)
    }
}
