/*
 * Draws the Compose screens for starting and running a shopping trip, the pinned, archived and
 * invitation lists, joining by invitation, password reset and moving an item to another list. Each
 * screen reads loosely typed server maps through small coercion helpers and holds only local UI
 * state in remember, while every change goes out through caller callbacks. Starting a trip runs a
 * store-suggestion flow: a location-permission launcher calls suggest(), whose coroutine asks
 * onSuggest for a nearby store and either opens a confirm dialog or remembers the coordinates so
 * the next I'M HERE tap opens a new-store form. The store helpers further down split the same flow
 * into storeOptionsContent, suggestStoreItem and confirmStoreChoice, which share MutableState
 * holders owned by the caller.
 */
package com.obbetro.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.R
import com.obbetro.shared.TitleCase
import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.long
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import kotlinx.coroutines.launch

/**
 * Kept as a top-level value, so every item(content = ...) call below gets the same lambda instance
 * rather than a new one on each recomposition.
 */
private val storeHeader: @Composable LazyItemScope.() -> Unit = {
    Caps("Store")
}

/**
 * The top padding separates this heading from the store section above it.
 */
private val listsHeader: @Composable LazyItemScope.() -> Unit = {
    Caps("Lists", modifier = Modifier.padding(top = 8.dp))
}

/**
 * Used only when no list passes the shoppable filter in StartTripScreen.
 */
private val emptyListMessage: @Composable LazyItemScope.() -> Unit = {
    Empty("Make a Grocery List First.")
}

/**
 * Heads the recipient picker, which StartTripScreen shows only when people is not empty.
 */
private val shareHeader: @Composable LazyItemScope.() -> Unit = {
    Caps("Share Where I'm Shopping With", modifier = Modifier.padding(top = 8.dp))
}

/**
 * Content of the Cancel button in the new-store form.
 */
private val cancelButtonA: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val declineButton: @Composable RowScope.() -> Unit = {
    Text("Decline")
}

private val cancelButtonB: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val emptyComposable: @Composable () -> Unit = {}

private val cancelButtonC: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Content of the button that saves the new store with its coordinates.
 */
private val doneButton: @Composable RowScope.() -> Unit = {
    Text("Done")
}

private val showOnHomeButton: @Composable RowScope.() -> Unit = {
    Text("Show on Home")
}

/** Coerce an unknown value to a list of maps (for lists of objects). */
private fun objs(v: Any?): List<Map<String, Any?>> =
  a(v)?.mapNotNull { o(it) } ?: emptyList()

// ─── Start a shopping trip ──────────────────────────────────────────────────

@Composable
fun StartTripScreen(
  lists: List<Map<String, Any?>>,
  stores: List<Map<String, Any?>>,
  // Only this list is preselected when given.
  preselect: Long?,
  active: List<Map<String, Any?>>,
  me: Long?,
  onBack: () -> Unit,
  onOpenTrip: (Long) -> Unit,
  onAddStore: (String, Pair<Double, Double>) -> Unit,
  // Looks up a store near the given coordinates; null when there is none.
  onSuggest: suspend (Double, Double) -> Map<String, Any?>? = { _, _ -> null },
  people: List<Map<String, Any?>> = emptyList(),
  recips0: List<Long> = emptyList(),
  toast: (String) -> Unit = {},
  onStart: (Long, Map<String, Any?>, List<Long>, List<Long>) -> Unit,
) {
  // The palette supplies every colour this screen uses.
  val p = LocalPalette.current
  // ctx is passed to StoreSuggest.locate. Coroutines launched from scope are cancelled when the
  // screen leaves composition, so a pending lookup ends with it.
  val ctx = LocalContext.current; val scope = rememberCoroutineScope()
  // suggested keeps the last lookup result. here holds the coordinates when no store was found
  // nearby, and while it is set the I'M HERE button opens the new-store form instead of locating
  // again.
  var suggested by remember { mutableStateOf<StoreSuggest.Hit?>(null) }; var here by remember { mutableStateOf<Pair<Double, Double>?>(null) }
  // suggestBusy is both the status note and a busy flag: the exact text "Finding your store…"
  // disables I'M HERE. A non-null confirm shows the Are You Here? dialog.
  var suggestBusy by remember { mutableStateOf("") }; var confirm by remember { mutableStateOf<StoreSuggest.Hit?>(null) }

  // Finds the location, asks onSuggest for a store there and turns the answer into a hit. The
  // three outcomes are: no location sets a note only; no hit or a failing lookup stores the
  // coordinates in here; a hit opens the confirm dialog.
  fun suggest() {
    // Runs in the composition scope, because both locate and onSuggest suspend.
    scope.launch {
      // A null from locate is taken to mean the location is not available.
      val loc = StoreSuggest.locate(ctx)?.let { it.latitude to it.longitude }
      // here stays null on this path, so the next I'M HERE tap asks for permission and a location
      // again.
      if (loc == null) { suggestBusy = "I can't get your location. Copy your store from a recent receipt."; return@launch }
      try {
        // With the default onSuggest, which always answers null, every lookup ends in the
        // none-nearby branch.
        val hit = StoreSuggest.hit(onSuggest(loc.first, loc.second))
        suggested = hit
        // With none nearby, the next I'M HERE adds the store where I stand.
        if (hit == null) { here = loc; suggestBusy = "None nearby. Tap ${StoreSuggest.admit()} and we'll hear it out." }
        else confirm = hit // confirm step before ever using the hit
      } catch (_: Exception) { suggested = null; here = loc; suggestBusy = "None nearby. Tap ${StoreSuggest.admit()} and we'll hear it out." }
    }
  }

  // Suggest a store once at least one location permission was granted.
  val suggestPerms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { g ->
    if (!g.values.any { it }) suggestBusy = "Location was not shared. Pick the store yourself."
    else suggest()
  }
  // Only lists the user can shop that are not archived. Both the preselection and the list picker
  // use this one result.
  val shop = lists.filter { canShop(it) && !truthy(it["archived"]) }
  // Preselect the shoppable lists (only the preselected one if given), at most 10.
  val sel = remember(shop) {
    // remember is keyed on shop, and list keys compare by contents, so the selection is rebuilt
    // only when the set of shoppable lists changes. Ticks made in between are kept.
    mutableStateListOf<Long>().apply {
      // For example, shop ids [3, 7, 9] with preselect 7 give [7], and with preselect null they
      // give [3, 7, 9]. A preselect that is not among them gives an empty selection. take(10) caps
      // the result at ten ids.
      addAll(shop.mapNotNull { long_(it["id"]) }.filter { preselect == null || it == preselect }.take(10))
    }
  }
  // mm is the store the user accepted in the confirm dialog. START MY TRIP uses its id, or -1 when
  // none was accepted.
  var mm by remember { mutableStateOf<StoreSuggest.Hit?>(null) }
  // ex swaps the store and list sections for the new-store form, and nm is the name typed there.
  var ex by remember { mutableStateOf(false) }; var nm by remember { mutableStateOf("") }
  // The recipients start as recips0 and are reset whenever people or recips0 changes.
  val rs = remember(people, recips0) { mutableStateListOf<Long>().apply { addAll(recips0) } }
  // A trip needs at least one list (TripStart.check); the picked recipients go with it.
  fun start(store: Long, m: Map<String, Any?>, ids: List<Long>) {
    // A non-null answer from TripStart.check is shown as a toast and the trip does not start.
    TripStart.check(false, "", ids.size)?.let { toast(it); return }
    // toList hands onStart a plain copy, so later ticks in rs do not change what was sent.
    onStart(store, m, ids, rs.toList())
  }

  // The page is titled Start Shopping, with Shopping Mode as its subtitle.
  Page("Start Shopping", "Shopping Mode", onBack) {
    // The test tags here and below are the hooks that UI tests look for.
    LazyColumn(Modifier.fillMaxSize().testTag("starttrip"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      item {
        // An intro card with the helper avatar.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.card).border(1.dp, p.line, RoundedCornerShape(12.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
          CleoAvatar(44.dp); Spacer(Modifier.width(12.dp))
          Text("Shop now and we'll keep track, or shop later and I'll check the story. Either way it lands right on your list.", color = p.muted, fontSize = 12.sp)
        }
      }

      // Only the first active trip is offered.
      if (active.isNotEmpty()) item {
        val a = active.first()
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.accentSoft).border(1.dp, p.accent, RoundedCornerShape(12.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
          Text("You have an active trip at ${o(a["store"])?.get("name") ?: ""}.", color = p.text, fontSize = 12.sp, modifier = Modifier.weight(1f))
          // If the trip id cannot be read as a Long, tapping OPEN does nothing.
          Text("OPEN", color = p.accent, fontWeight = FontWeight.Black, modifier = Modifier.clickable { long_(a["id"])?.let(onOpenTrip) })
        }
      }

      // Each section below is added only when ex is false, so the new-store form replaces them
      // all.
      if (!ex) item(content = storeHeader)
      if (!ex) item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // With no stores the picker below is empty, so the note points the user to the
          // store-less start.
          if (stores.isEmpty()) Text("We don't have stores set up yet, so pick 'No Specific Store'.", color = p.muted, fontSize = 11.sp)
          // Starts with the accepted store's id, or -1, an empty store map and a copy of the
          // ticked lists.
          PrimaryBtn("START MY TRIP", modifier = Modifier.testTag("starttrip-go")) { start(mm?.id ?: -1L, emptyMap(), sel.toList()) }
          // With coordinates already kept from a lookup that found nothing, the tap opens the
          // new-store form. Otherwise it sets the busy text, which disables this button, and asks
          // for fine and coarse location, and the launcher callback then runs suggest or sets a
          // note.
          OutlineBtn("📍 I'M HERE — THAT'S MY STORE", modifier = Modifier.testTag("starttrip-here"), enabled = suggestBusy != "Finding your store…", onClick = { if (here != null) ex = true else { suggestBusy = "Finding your store…"; suggestPerms.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)) } })
          // The status note shows whenever it holds any text, including the busy text.
          if (suggestBusy.isNotEmpty()) Text(suggestBusy, color = p.muted, fontSize = 11.sp)
          // Shown once a suggested store has been accepted in the dialog.
          mm?.let { hit -> Text(StoreSuggest.confirmText(hit), color = p.text, fontSize = 12.sp) }
          // Tapping a store tile starts the trip at once with that store's id (or -1 if it is
          // unreadable) and its map. isFind is false, so no search field is shown.
          SelectablePicker(stores, isFind = false, onPick = { store -> start(long_(store["id"]) ?: -1L, store, sel.toList()) })
        }
      }

      // The new store where I stand, named here, is saved with its location.
      if (ex) item {
        // The new-store form: a name field and Cancel and Done buttons.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // The name is cut to 60 characters as it is typed.
          PlainField(nm, { nm = it.take(60) }, "Store Name", tag = "starttrip-storename")
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel only closes the form, keeping here and nm, so reopening it brings back the
            // same location and name.
            DlgBtn({ ex = false }, primary = false, content = cancelButtonA)
            // Done needs a non-blank name and stored coordinates, and otherwise toasts
            // TripStart.TYPE_STORE. On success it sends the trimmed name with the coordinates and
            // clears the form, the location and the note, so the next I'M HERE locates afresh.
            DlgBtn({ val at = here
              if (nm.isBlank() || at == null) toast(TripStart.TYPE_STORE) else { onAddStore(nm.trim(), at); ex = false; here = null; nm = ""; suggestBusy = "" } },
              Modifier.testTag("starttrip-addstore"), primary = true, content = doneButton)
          }
        }
      }

      // List picker; hidden while the new-store form is open.
      if (!ex) item(content = listsHeader)
      // Shown when no list is shoppable, in place of an empty picker.
      if (!ex && shop.isEmpty()) item(content = emptyListMessage)
      // The checkboxes edit sel, which START MY TRIP and the store tiles use.
      if (!ex) item {
        // Tapping a list's name starts the trip with that list alone, at no particular store.
        RecipientPicker("trip", shop, sel) { listId -> start(-1L, emptyMap(), listOf(listId)) }
      }
      // Who hears where I'm shopping: the household's other people.
      if (!ex && people.isNotEmpty()) {
        // Both items appear only when there are other people to tell.
        item(content = shareHeader)
        item {
          // Here a tap on a name toggles that person, the same as the checkbox, rather than
          // starting anything.
          RecipientPicker("recip", people, rs) { id -> if (id in rs) rs.remove(id) else rs.add(id) }
          // A fixed hint from TripStart below the recipient rows.
          Text(TripStart.RECIPS_HINT, color = p.muted, fontSize = 12.sp)
        }
      }
    }
  }
  // "Are You Here?" confirm; tapping outside the dialog does nothing.
  confirm?.let { hit -> AlertDialog(onDismissRequest = {},
    confirmButton = { DlgBtn({ confirm = null; mm = hit; suggestBusy = "" }, modifier = Modifier.testTag("store-suggest-yes"), primary = true) { Text(StoreSuggest.yes(hit)) } },
    dismissButton = { DlgBtn({ confirm = null; suggestBusy = "OK — pick the store yourself." }, primary = false) { Text("NO") } },
    title = { Text("Are You Here?", color = p.text) }, text = { Text(StoreSuggest.confirmText(hit), color = p.muted) }) }
}

/** The shopping helper's round avatar: the brand mark in a circle. */
@Composable
private fun CleoAvatar(size: Dp) {
  // The palette's dark flag picks the night or day brand mark.
  val p = LocalPalette.current
  // The content description is null, so accessibility services skip the image.
  Image(painterResource(if (p.dark) R.drawable.brand_mark_night else R.drawable.brand_mark_day), null, Modifier.size(size).clip(CircleShape))
}

/** One tile per store; a tap picks it. With [isFind] a field above narrows the stores by name. */
@Composable
private fun SelectablePicker(stores: List<Map<String, Any?>>, isFind: Boolean, onPick: (Map<String, Any?>) -> Unit) {
  // The palette supplies the colours of each tile.
  val p = LocalPalette.current
  // The query is local and starts empty, so with isFind false the filter below never removes a
  // store.
  var q by remember { mutableStateOf("") }
  Column {
    // The search field appears only in find mode.
    if (isFind) Field(q, { q = it }, "Find a Store", tag = "picker-find")
    // Matches the trimmed query anywhere in the name, ignoring case. A missing name turns into the
    // text "null" through toString and is matched as that.
    stores.filter { q.isBlank() || it["name"].toString().contains(q.trim(), ignoreCase = true) }.forEach { st ->
      SelectorTile(st["name"].toString(), false, false, false, null, p) { onPick(st) }
    }
  }
}

/** A row per list: the box adds it to or drops it from [sel]; tapping the name goes with that list. */
@Composable
private fun RecipientPicker(tag: String, items: List<Map<String, Any?>>, sel: SnapshotStateList<Long>, onPick: (Long) -> Unit) {
  // The palette gives the checkbox and text colours.
  val p = LocalPalette.current
  // One row per entry in items, in the given order.
  Column {
    items.forEach { l ->
      val id = long_(l["id"]) ?: return@forEach
      // Every row gets the same tag, built from tag, so tests can find rows by kind.
      Row(Modifier.fillMaxWidth().testTag("$tag-pick"), verticalAlignment = Alignment.CenterVertically) {
        // The box shows whether id is in sel, and the change callback adds or removes it.
        Checkbox(checked = id in sel, onCheckedChange = { if (it) sel.add(id) else sel.remove(id) },
          colors = CheckboxDefaults.colors(checkedColor = p.accentFill, checkmarkColor = p.onAccentFill))
        // The name takes the rest of the row and is the tap target for onPick. The checkbox does
        // not call it.
        Text(l["name"].toString(), color = p.text, modifier = Modifier.weight(1f).clickable { onPick(id) }.padding(vertical = 10.dp))
      }
    }
  }
}

/**
 * Draws the store choices as picks. At most one is selected: none when adding is true, otherwise
 * the entry whose id equals chosen.
 */
@Composable
internal fun storeOptionsContent(
    known: List<Map<String, Any?>>,
    chosen: MutableState<Long?>,
    adding: MutableState<Boolean>,
) {
    // Selected only when no store is chosen and no new store is being added. Tapping it clears
    // both.
    Pick("No Particular Store", chosen.value == null && !adding.value, "store-none") {
        chosen.value = null; adding.value = false
    }
    // One pick per known store, in the given order.
    known.forEach { s ->
        val name = s["name"].toString()
        // idEq compares the chosen id with the store's raw id value.
        Pick(name, idEq(chosen.value, s["id"]) && !adding.value) {
            // If the id cannot be read as a Long, chosen becomes null and the first pick shows as
            // selected instead.
            chosen.value = long(s["id"]); adding.value = false
        }
    }
    // Sets only adding, leaving chosen as it was, so leaving add mode through another pick
    // replaces it.
    Pick("+ Add a Store…", adding.value, "store-new") { adding.value = true }
}

/** "Suggest Store from My Location" button and its note. */
@Composable
internal fun suggestStoreItem(
    ctx: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    onError: suspend (Double, Double) -> Map<String, Any?>,
    locationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    palette: Palette,
    suggestNote: MutableState<String>,
    chosen: MutableState<Pair<Double, Double>?>,
    suggestedHit: MutableState<StoreSuggest.Hit?>,
) {
    // The lambda is remembered on these four keys only. The MutableState holders are read when it
    // runs, so they must keep the same identity across recompositions.
    val request = remember(ctx, scope, onError, locationPermissionLauncher) {
        { suggestOrRequestLocation(ctx, locationPermissionLauncher, scope, onError,
            suggestNote, chosen, suggestedHit) }
    }
    // Chamfer12 gives the button its shape. The tap either runs the suggestion or asks for
    // permission.
    OutlinedButton(onClick = request, modifier = Modifier.testTag("store-suggest"),
        shape = Chamfer12) {
        // Its icon is tinted with the accent colour.
        Icon(Icons.Outlined.LocationOn, null, modifier = Modifier.size(18.dp), tint = palette.accent)
        // The label goes after a 6.dp gap.
        Spacer(Modifier.width(6.dp)); Text("Suggest Store from My Location", color = palette.text)
    }
    // The note line is left out while the note is empty.
    if (suggestNote.value.isNotEmpty())
        // The note's tag lets tests read the geolocation message.
        Text(suggestNote.value, modifier = Modifier.padding(top = 4.dp).testTag("store-geo-note"),
            color = palette.muted, fontSize = 13.sp)
}

/** Already granted → run the suggest; otherwise ask for coarse location. */
private fun suggestOrRequestLocation(
    ctx: android.content.Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: kotlinx.coroutines.CoroutineScope,
    onError: suspend (Double, Double) -> Map<String, Any?>,
    suggestNote: MutableState<String>,
    chosen: MutableState<Pair<Double, Double>?>,
    suggestedHit: MutableState<StoreSuggest.Hit?>,
) {
    // When StoreSuggest.granted reports permission, the suggestion runs straight away.
    if (StoreSuggest.granted(ctx)) {
        // The suggestion uses the caller's scope and the same state holders.
        suggest(scope, ctx, onError, suggestNote, chosen, suggestedHit)
    } else {
        // Only coarse location is requested here. The caller's launcher callback decides what
        // follows a grant.
        launcher.launch(arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}

/**
 * Checks the new trip's input and hands it to onCreate. The store goes as an existing id or as a
 * new-store map, never as both.
 */
internal fun confirmStoreChoice(
    readers: SnapshotStateList<Long>,
    onError: (String) -> Unit,
    onCreate: (Long?, Map<String, Any?>?, List<Any?>, List<Any?>?) -> Unit,
    frozen: List<Any?>,
    frozenIds: SnapshotStateList<Long>,
    addingNewStore: MutableState<Boolean>,
    newStoreName: MutableState<String>,
    selectedStoreId: MutableState<Long?>,
    suggestCoords: MutableState<Pair<Double, Double>?>,
) {
    // TripStart.check gets the add mode, the typed name and the number of readers, and returns an
    // error message or null.
    val err = TripStart.check(addingNewStore.value, newStoreName.value, readers.size)
    // On a message, onError gets it and onCreate is not called.
    if (err != null) { onError(err); return }
    // A new store is sent as a map; only a chosen existing store is sent as its id.
    val chosenStoreId = if (addingNewStore.value) null else selectedStoreId.value
    // Built on every call, but passed on only when adding. For example, a typed name "  Deli  "
    // becomes "Deli", together with the suggested coordinates.
    val newStore = StoreSuggest.newStore(newStoreName.value.trim(), suggestCoords.value)
    // frozenIds is sent only when frozen is not empty, and null otherwise. The readers go as a
    // copied list.
    onCreate(chosenStoreId,
        if (addingNewStore.value) newStore else null,
        readers.toList(),
        if (frozen.isNotEmpty()) frozenIds.toList() else null)
}

/**
 * Accepts a suggested store: it clears the pending hit, selects the store's id and writes the note
 * from StoreSuggest.setTo.
 */
private fun chooseSuggestedHit(
    h: StoreSuggest.Hit,
    suggestedHit: MutableState<StoreSuggest.Hit?>,
    selectedStoreId: MutableState<Long?>,
    suggestNote: MutableState<String>,
) {
    // Clearing the hit first means nothing keeps offering it once it is taken.
    suggestedHit.value = null
    // Replaces any store chosen before.
    selectedStoreId.value = h.id
    // The note tells the user which store was set.
    suggestNote.value = StoreSuggest.setTo(h)
}

/** The trip under the top bar: who is shopping, the add row (while the trip runs), each page's
 *  items, then End Trip or Restart Trip for the shopper. */
@Composable
private fun ColumnScope.shopScreenContent(
    t: Map<String, Any?>?, error: String?, trip: Map<String, Any?>?, isMine: Boolean, who: String?, ended: Boolean,
    lists: List<Map<String, Any?>>, onAdd: (Long?, String) -> Unit, picked: MutableState<Long?>,
    onRestart: () -> Unit, onEnd: () -> Unit, pages: List<Map<String, Any?>>, p: Palette, ops: ItemOps,
) {
    // The error line and the loading line can show together, since loading depends only on trip
    // and error being null.
    ErrLine(error)
    if (trip == null && error == null) Loading()
    // Without an inner trip map nothing more is drawn, even when trip itself is not null.
    if (t == null) return
    // The status text comes from TripStart.status using ended, isMine and who.
    Text(TripStart.status(ended, isMine, who), color = p.muted, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
    // Adding is offered only while the trip runs and at least one writable list exists.
    if (!ended && lists.isNotEmpty()) {
        Picks(Modifier.padding(horizontal = 16.dp)) {
            // Picking a chip sets the list that new items go to.
            lists.forEach { l -> Pick(l["name"].toString(), idEq(picked.value, l["id"])) { picked.value = long(l["id"]) } }
        }
        // The picked id can be null, for example when no chip's id could be read, and onAdd is
        // given it as is.
        AddBar("Add to the Trip, Try \"2 Gal Milk\"", { text -> onAdd(picked.value, text) })
    }
    // The extra 40.dp of bottom padding keeps the last card clear of the screen edge.
    LazyColumn(Modifier.fillMaxSize().testTag("shop"), contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // One card per page, in the order the pages arrive.
        pages.forEach { pg ->
            val list = o(pg["list"])
            val items = objs(pg["items"])
            // The key is "l" followed by the list id, and LazyColumn requires keys to be unique
            // among its items.
            item(key = "l" + list?.get("id")) {
                // listColor picks the card tint from the list.
                AtCard(tint = listColor(list, p)) {
                    Text(list?.get("name")?.toString().orEmpty(), color = p.text, fontWeight = FontWeight.Bold)
                    // A page with no items shows a placeholder line instead.
                    if (items.isEmpty()) Text("No items yet", color = p.muted, fontSize = 14.sp)
                    // Items are drawn in the order they arrive, in shop mode.
                    items.forEach { ItemRow(it, list, ops, isShop = true) }
                }
            }
        }
        // Only the shopper sees a button: Restart Trip once the trip has ended, End Trip while it
        // runs.
        if (isMine) item {
            if (ended) GradButton("Restart Trip", Modifier.testTag("triprestart"), icon = Icons.Filled.Refresh, onClick = onRestart)
            else GradButton("End Trip", Modifier.testTag("tripend"), icon = Icons.Filled.Stop, onClick = onEnd)
        }
    }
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
    // The palette is passed down to the content.
    val p = LocalPalette.current
    // The trip itself sits under the "trip" key of the response.
    val t = o(trip?.get("trip"))
    // The trip is the user's own when shopper_id matches me.
    val isMine = idEq(t?.get("shopper_id"), me)
    // Any non-null ended_at counts as ended.
    val ended = t?.get("ended_at") != null
    // Only lists marked can_write can take new items.
    val lists = objs(t?.get("lists")).filter { truthy(it["can_write"]) }
    // Selected writable list, reset when the lists change.
    val picked = remember(lists) { mutableStateOf(long(lists.firstOrNull()?.get("id"))) }
    // The store's name is the title, or Shopping when there is none.
    Page(o(t?.get("store"))?.get("name")?.toString() ?: "Shopping", null, onBack) {
        // Draws the trip content under the page bar.
        shopScreenContent(t, error, trip, isMine, who, ended, lists, onAdd, picked, onRestart, onEnd, pages, p, ops)
    }
}

@Composable fun ShopScreen(
    trip: Map<String, Any?>?, loading: String?, shop: Map<String, Any?>?,
    showSplash: Boolean, splashSub: String?, start: Boolean,
    shops: List<Map<String, Any?>>, onStart: (Long, String) -> Unit,
    onRestart: () -> Unit, onEnd: () -> Unit,
    lists: List<Map<String, Any?>>, pal: Palette,
    ops: ItemOps,
)
{
    // The shop picked from the chips. It starts as null and lives only in this composition.
    var selectedShop by remember { mutableStateOf<Long?>(null) }
    // A Page called with no title or back action.
    Page {
        // Status line of the running trip
        if (trip != null) {
            // The cart icon and the status line appear only while there is a trip.
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("tripstatus"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Outlined.ShoppingCart,
                    null,
                    modifier = Modifier.size(20.dp),
                    tint = pal.accent
                )
                Spacer(Modifier.width(8.dp))
                // The status text comes from start, showSplash and splashSub.
                Text(
                    TripStart.status(start, showSplash, splashSub),
                    color = pal.muted,
                    fontSize = 14.sp
                )
            }
        }
        // The loading string is shown through ErrLine. Together with shop it also decides whether
        // the spinner appears.
        ErrLine(loading)
        // The spinner shows only while neither shop nor loading is set.
        if (shop == null && loading == null) Loading()
        // With the splash off, TripAdd gets the splash text, the store name, the start flag, the
        // shops and onStart.
        if (trip != null && !showSplash) TripAdd(
            splashSub,
            s(o(trip["store"])?.get("name")),
            start,
            shops,
            onStart
        )
        else if (trip != null && shops.isNotEmpty() && !start) {
            // The chip row appears only with two or more shops, and it scrolls sideways.
            if (shops.size > 1) Row(
                modifier = Modifier.padding(horizontal = 16.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping a chip picks that shop, or null if its id is unreadable.
                shops.forEach { s ->
                    Pick(
                        s["name"].toString(),
                        idEq(selectedShop, s["id"]),
                        onClick = { selectedShop = long_(s["id"]) })
                }
            }
            // Entered text reaches onStart once a shop has been picked, or goes to the only shop
            // when there is just one; otherwise it is dropped.
            AddBar("Add to the Trip, Try \"2 Gal Milk\"", { t ->
                (selectedShop ?: long_(shops.singleOrNull()?.get("id")))?.let { onStart(it, t) }
            }) { }
        }
        // Same padding and spacing as the first ShopScreen.
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("shop"),
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The trip button is shown only while the splash is on. start chooses Restart Trip
            // over End Trip.
            if (trip != null && showSplash) item {
                if (start) GradButton(
                    "Restart Trip",
                    Modifier.testTag("triprestart"),
                    icon = Icons.Filled.Refresh,
                    onClick = onRestart
                )
                else GradButton(
                    "End Trip",
                    Modifier.testTag("tripend"),
                    icon = Icons.Filled.Stop,
                    onClick = onEnd
                )
            }
            // Each entry wraps a list and its items.
            lists.forEach { l ->
                val list = o(l["list"])
                val li = objs(l["items"])
                // Unchecked items come first, then checked ones, each group keeping its order. For
                // example, [a checked, b, c checked] is drawn as b, a, c.
                val op = li.filter { !truthy(it["checked"]) }
                val po = li.filter { truthy(it["checked"]) }
                item(key = "l" + list?.get("id")) {
                    AtCard(tint = listColor(list, pal)) {
                        // The placeholder shows only when the entry has no items at all.
                        if (op.isEmpty() && po.isEmpty()) Text(
                            "No items yet",
                            color = pal.muted,
                            fontSize = 14.sp
                        )
                        // Both groups share the same row composable and ItemOps.
                        op.forEach { ItemRow(it, list, ops, isShop = true) }
                        po.forEach { ItemRow(it, list, ops, isShop = true) }
                    }
                }
            }
        }
    }
}

@Composable
fun ColumnScope.ShopSection(
    shop: Map<String, Any>?,
    palette: Palette,
    items: List<Map<String, Any>>,
    lastTrip: List<Map<String, Any>>,
    ops: ItemOps,
) {
    // The shop's name heads the section, or stays blank when there is none.
    Text(shop?.get("name")?.toString().orEmpty(), color = palette.text,
        fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    // ShopRules.byCat groups the items. There is one heading per category, in the order byCat
    // returns.
    for ((cat, rows) in ShopRules.byCat(items)) {
        // Category headings use the cyan colour and a top gap.
        Caps(cat, palette.cyan, Modifier.padding(top = 10.dp))
        // Items are passed with the shop map as their list context.
        for (it in rows) ItemRow(it, shop, ops, isShop = true)
    }
    // An empty items list gets the all-done message instead.
    if (items.isEmpty()) {
        Text("Everything is in the Cart!", color = palette.ok, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp))
    }
    // Items already taken are listed under a heading with their count, for example In the Cart
    // (3).
    if (lastTrip.isNotEmpty()) {
        // The count is lastTrip.size.
        Caps("In the Cart (" + lastTrip.size + ")", modifier = Modifier.padding(top = 10.dp))
        for (it in lastTrip) ItemRow(it, shop, ops, isShop = true)
    }
}

/**
 * Puts the pin's id first, then the other ids in their order. For example, ids [4, 9, 2] with pin
 * 2 give [2, 4, 9]. The pin's id is put first even when it is not among pins, and every entry
 * equal to it is dropped from the rest.
 */
fun pinFrontOrder(pins: List<Map<String, Any>>, pin: Map<String, Any>): List<Any?> =
    listOf(pin["id"]) + pins.map { it["id"] }.filter { it != pin["id"] }

/** Pin group headings as the Pinned screen shows them. */
private val PINTYPE: Map<String, String> = ListMessages.PIN_GROUPS.associateWith { it.uppercase() }

/** Fixed button labels for pin types whose own label stays hidden. */
private val PINLABEL: Map<Any?, String> = mapOf("vault" to "Vault · Locked")

/**
 * Pinned screen: pins grouped by type; tap a pin to open it.
 */
@Composable
fun PinnedScreen(pins: List<Map<String, Any>>?, error: String?,
                 onBack: () -> Unit, onOpen: (Map<String, Any>) -> Unit,
                 onFront: ((Map<String, Any>) -> Unit)? = null,
                 onOrder: ((List<Any?>) -> Unit)? = null,
                 onUnpin: (Map<String, Any>) -> Unit) {
    // The palette supplies the heading colour.
    val palette = LocalPalette.current
    // A null list groups as empty. groupBy keeps groups in the order their first pin appears.
    val groups = (pins ?: emptyList()).groupBy { ListMessages.pinGroup(ListMessages.pinType(it)) }
    // The page has the Pinned title and no subtitle.
    Page("Pinned", null, onBack) {
        // Errors show above the list.
        ErrLine(error)
        // The spinner shows until either pins or an error arrives.
        if (pins == null && error == null) Loading()
        // The tag is for tests.
        LazyColumn(Modifier.fillMaxSize().testTag("pinned"), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // One heading and its pins per group.
            for ((type, group) in groups) {
                // The heading comes from PINTYPE, or the raw group name when the group has no
                // entry there.
                item { Caps(PINTYPE[type] ?: type, palette.text_2, Modifier.padding(top = 6.dp)) }
                // Pins are keyed by their id text.
                items(group, key = { it["id"].toString() }) { pin ->
                    // Front is only offered for shared lists.
                    val canFront = pin["type"] == "share" && pin["ref_id"] != null
                    // Only a Boolean true counts as on the front.
                    val front = pin["front"] == true
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The label is the fixed one from PINLABEL for vault pins, otherwise the
                        // pin's own label, otherwise "Pin".
                        Btn(PINLABEL[pin["type"]] ?: pin["label"]?.toString() ?: "Pin",
                            onClick = { onOpen(pin) }, variant = Variant.primary,
                            modifier = Modifier.weight(1f).height(52.dp).testTag("pin-open"),
                        ) { s, c ->
                            val mark = if (pin["done"] == true) "✓ " else ""
                            // A done pin gets a leading tick, and a long label is cut with an
                            // ellipsis on one line.
                            Text("$mark$s", color = c, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The action column keeps a fixed 52.dp width.
                        Row(Modifier.padding(start = 8.dp).width(52.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // The star toggle appears only for shared lists with a ref_id. With no
                            // onFront, tapping it does nothing.
                            if (canFront) {
                                Btn(if (front) "★" else "☆", onClick = { onFront?.invoke(pin) },
                                    variant = if (front) Variant.scan else Variant.ghost, size = Size.sm)
                            }
                            // Every pin can be un-pinned.
                            Btn("Un-pin", onClick = { onUnpin(pin) }, variant = Variant.ghost, size = Size.sm)
                        }
                    }
                }
            }
            // The empty message needs loaded pins, so it never shows while loading.
            if (pins != null && pins.isEmpty()) item { Empty("No pins yet\nSave a list or recipe to pin it here.") }
        }
    }
}

// Content of the pinned list: intro line, empty state, then one header and item list per pin group.
private fun LazyListScope.pinnedItems(items: List<Map<String, Any?>>?, palette: Palette, groups: Map<String, List<Map<String, Any?>>>, onToggle: (Map<String, Any?>) -> Unit, onOpen: (Map<String, Any?>) -> Unit, onClear: (Map<String, Any?>) -> Unit) {
    // The intro line always comes first.
    item {
        Text(
            "Pinned things sit at the top of home and of their list. Ticking a pinned task unpins it.",
            color = palette.muted, fontSize = 13.sp,
        )
    }
    // The empty state shows only once items is loaded and empty.
    if (items != null && items.isEmpty()) {
        item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(40.dp)
                    .testTag("pinned-empty"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The empty state uses the same pin icon as the unpin button.
                Icon(pinIcon, null, Modifier.size(46.dp), tint = palette.accent)
                Text(
                    "Nothing pinned. Open a task, list or note and tap Pin to keep it here.",
                    color = palette.muted, textAlign = TextAlign.Center,
                )
            }
        }
    }
    // Sections follow the order of ListMessages.PIN_GROUPS, not the map's order. Types with no entry in
    // groups get no header, and group keys missing from PIN_GROUPS are never shown.
    for (type in ListMessages.PIN_GROUPS) {
        // A type with no pins in groups is skipped entirely.
        val group = groups[type] ?: continue
        // The heading key is "g-" plus the type, so it cannot clash with the item keys, which are
        // bare ids.
        item(key = "g-$type") {
            Text(
                "${type.uppercase()} (${group.size})",
                Modifier.padding(top = 16.dp, bottom = 6.dp),
                color = palette.muted, fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.6.sp,
            )
        }
        // Each pin is keyed by its id text.
        items(group, key = { it["id"].toString() }) { item ->
            val isTask = (item["type"]?.toString() ?: "task") == "task"
            // Completed items get a fixed grey, and all others the palette's text colour.
            val tColor = if (item["completed"] == true) Color(0xFF94A3B8)
                else palette.text
            // Tapping anywhere on the row outside its buttons opens the item.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(palette.surface)
                    .clickable { onOpen(item) }
                    .padding(12.dp)
                    .testTag("pinned-${item["id"]}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A 42.dp tile with a gradient from the two accent colours holds the type icon.
                Box(
                    Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(Brush.linearGradient(listOf(palette.accent, palette.accent2))),
                    contentAlignment = Alignment.Center,
                ) {
                    // A missing type is treated as "task".
                    MaterialIconForType(item["type"]?.toString() ?: "task")
                }
                Column(Modifier.weight(1f)) {
                    // A completed title is also struck through.
                    Text(
                        item["title"]?.toString() ?: "", color = tColor, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(fontWeight = FontWeight.Bold, textDecoration =
                            if (item["completed"] == true) TextDecoration.LineThrough else null),
                    )
                    // Prints updatedAtMs, else createdAtMs, as it is with no date formatting, and
                    // nothing when both are missing.
                    Text(
                        "Pinned · ${item["updatedAtMs"] ?: item["createdAtMs"] ?: ""}",
                        color = palette.muted, fontSize = 11.5.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Only tasks, including those with no type, get the Done button.
                if (isTask) {
                    // Done calls onToggle, which is what unpins a ticked task.
                    Box(
                        Modifier
                            .border(1.5.dp, palette.border, CircleShape)
                            .clickable(role = Role.Button) { onToggle(item) }
                            .testTag("pinned-done-${item["id"]}")
                            .padding(PaddingValues(horizontal = 10.dp, vertical = 5.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Done", fontWeight = FontWeight.ExtraBold, color = palette.text, fontSize = 12.5.sp)
                    }
                }
                // Every item has an unpin button.
                Box(
                    Modifier
                        .border(1.5.dp, palette.border, CircleShape)
                        .clickable(role = Role.Button) { onClear(item) }
                        .testTag("pinned-unpin-${item["id"]}")
                        .padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon carries the Unpin description for accessibility services.
                    Icon(pinIcon, "Unpin", Modifier.size(16.dp))
                }
            }
        }
    }
}

/**
 * Takes the archived lists from data["lists"] and leaves the body to archivedScreenList.
 */
@Composable
fun ArchivedScreen(
    data: Map<String, Any?>?, error: String?,
    onBack: () -> Unit, onOpen: (Map<String, Any?>) -> Unit,
    onRestore: (Map<String, Any?>) -> Unit,
    kid: Boolean = false, onDelete: ((Map<String, Any?>) -> Unit)? = null,
) {
    // The palette's theme edges give the title gradient.
    val palette = LocalPalette.current
    // A null or missing entry gives an empty list.
    val lists = objs(data?.get("lists"))
    // Edges that hex cannot parse are dropped. If none are left, two fixed colours are used
    // instead.
    val titleColors = palette.t.edges.mapNotNull { runCatching { hex(it) }.getOrNull() }
        .ifEmpty { listOf(hex("#22E3FF"), hex("#8B5CF6")) }
    // The page has the Archived Lists title and no subtitle.
    Page("Archived Lists", null, onBack) {
        // Errors show above the list.
        ErrLine(error)
        // The spinner shows until data or an error arrives.
        if (data == null && error == null) Loading()
        LazyColumn(
            Modifier.fillMaxSize().testTag("archived"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The LazyColumn scope is passed in as the last argument.
            archivedScreenList(data, lists, palette, titleColors, onOpen, onRestore, kid, onDelete, this)
        }
    }

}

/** The archived lists: the intro, a note once loaded and empty, then a card per list (title in
 *  [titleColors]) that opens it, with its actions below. */
private fun archivedScreenList(
    data: Map<String, Any?>?, lists: List<Map<String, Any?>>, palette: Palette, titleColors: List<Color>,
    onOpen: (Map<String, Any?>) -> Unit, onRestore: (Map<String, Any?>) -> Unit, kid: Boolean,
    onDelete: ((Map<String, Any?>) -> Unit)?, scope: LazyListScope,
) = with(scope) {
    // The intro line always comes first.
    item { Text(ListMessages.ARCHIVED_INTRO, color = palette.muted, fontSize = 13.sp) }
    // The empty message needs data to be loaded, so it never shows while loading.
    if (data != null && lists.isEmpty()) item { Empty("No Archived Lists.") }
    // Items are addressed by index. Their keys come from each list's id text, and their content
    // types from ArchivedItemContentType.
    items(lists.size, key = ArchivedItemKey({ _, l -> l["id"].toString() }, lists), contentType = ArchivedItemContentType(lists)) { i ->
        val l = lists[i]
        // The whole card opens the list through ArchivedOpenAction.
        AtCard(Modifier.testTag("archived-${l["id"]}"), onClick = ArchivedOpenAction(onOpen, l)) {
            // The title is painted with the titleColors gradient.
            Text(l["name"].toString(), style = TextStyle(brush = Brush.linearGradient(titleColors)), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            // The detail line is built from the list and the short form of its archived_at date.
            Text(ListMessages.archivedDetail(l, ListMessages.shortDate(s(l["archived_at"]))), color = palette.muted, fontSize = 12.sp)
            // ArchivedItemActions returns a composable that is invoked at once inside the Row, and
            // it gets kid and onDelete.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ArchivedItemActions(onRestore, l, kid, onDelete)() }
        }
    }
}

/** Text of a JSON value, or null when it is not a string. */
private fun str(v: Any?): String? = s(v)

/**
 * A second archived-lists screen, which reads listsData["archived"] and hands each action a list
 * id.
 */
@Composable
fun ArchivedScreen(
    authState: String,
    listsData: Map<String, Any?>?,
    homeErr: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRestore: (Long) -> Unit,
    onDelete: (Long) -> Unit,
    restoreSaving: Boolean,
    onOpenList: (Long) -> Unit,
) {
    // The palette supplies the card colours.
    val p = LocalPalette.current
    // A missing key gives an empty list.
    val archived = objs(listsData?.get("archived"))
    // The subtitle counts the lists, for example "3 saved".
    Page("Archived lists", "${archived.size} saved", onBack, null) {
        // Errors show above the list.
        ErrLine(homeErr)
        // The spinner shows until listsData or an error arrives.
        if (listsData == null && homeErr == null) Loading()
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A fixed explanation heads the list.
            item {
                Text(
                    "Archived lists are hidden from home for everyone. Restore one to bring it back, or delete it forever.",
                    color = p.muted,
                    fontSize = 14.sp,
                )
            }
            // The empty text needs listsData to be loaded.
            if (listsData != null && archived.isEmpty()) {
                item { Text("No archived lists.", Modifier.fillMaxWidth().padding(40.dp), color = p.muted, textAlign = TextAlign.Center) }
            }
            // Cards are keyed by id text.
            itemsIndexed(archived, key = { _, l -> l["id"].toString() }) { _, list ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, p.line, RoundedCornerShape(2.dp))
                        .background(p.wash2)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // str gives null for a name that is not a string, so the title is then blank.
                    Text(str(list["name"]).orEmpty(), color = p.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The subtitle line is left out unless it is a string.
                    str(list["subtitle"])?.let { Text(it, color = p.muted, fontSize = 12.sp) }
                    // Restore and Delete forever share the row equally.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An unreadable id is sent as 0. The same restoreSaving flag puts every
                        // Restore button into loading at once.
                        Btn("Restore", { onRestore(long(list["id"]) ?: 0L) }, primary = true, loading = restoreSaving, modifier = Modifier.weight(1f))
                        // Also sends 0 when the id cannot be read.
                        Btn("Delete forever", { onDelete(long(list["id"]) ?: 0L) }, modifier = Modifier.weight(1f))
                    }
                    // A full-width button opens the list.
                    Btn("Open as read-only", { onOpenList(long(list["id"]) ?: 0L) }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Shows the user's pending invitations, each with Accept and Decline buttons that report its id.
 */
@Composable
fun InvitesScreen(
    data: Map<String, Any?>?,
    error: String?,
    onBack: () -> Unit,
    onAccept: (Long) -> Unit,
    onDecline: (Long) -> Unit,
) {
    // The palette supplies the colours.
    val p = LocalPalette.current
    // A missing key gives no invitations.
    val invites = objs(data?.get("invites"))
    // The subtitle counts them, for example "2 Waiting".
    Page("Invitations", "${invites.size} Waiting", onBack) {
        // Errors show above the list.
        ErrLine(error)
        // The spinner shows until data or an error arrives.
        if (data == null && error == null) Loading()
        LazyColumn(
            Modifier.fillMaxSize().testTag("invites"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The empty card needs data to be loaded.
            if (data != null && invites.isEmpty()) {
                item {
                    AtCard {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.NotificationsOff, null, tint = p.muted)
                            Text("No invitations waiting.", color = p.muted)
                        }
                    }
                }
            }
            // Invitations are keyed by id text.
            items(invites, key = { it["id"].toString() }) { inv ->
                val inviter = str(inv["inviter_email"]) ?: "Someone"
                Column(
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, p.line, RoundedCornerShape(2.dp))
                        .background(p.wash2)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The title and the explanation sit closer together than the rest of the card.
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // When list_name is not a string, the template prints "null" in its place.
                        Text("${str(inv["list_name"])} invite", color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text("$inviter invited you to view or edit this list.", color = p.muted, fontSize = 12.sp, lineHeight = 17.sp)
                    }
                    // The two buttons share the row equally.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An unreadable id is sent as 0.
                        Btn("Accept", { onAccept(long(inv["id"]) ?: 0L) }, primary = true, modifier = Modifier.weight(1f).testTag("acceptInvite"))
                        // Also sends 0 when the id cannot be read.
                        Btn("Decline", { onDecline(long(inv["id"]) ?: 0L) }, modifier = Modifier.weight(1f).testTag("declineInvite"))
                    }
                }
            }
        }
    }
}

/**
 * The invitation join page. Google sign-up or a password form appears only once info has loaded.
 */
@Composable
fun JoinScreen(
    info: Map<String, Any?>?, error: String?, busy: Boolean,
    onBack: () -> Unit,
    onPassword: (String, String, String, String) -> Unit,
    onGoogle: () -> Unit,
    onDecline: () -> Unit,
) {
    // The palette supplies the colours and background.
    val p = LocalPalette.current
    // Each field's text is local and is lost when the screen leaves composition.
    var first by remember { mutableStateOf("") }
    var last by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var pw2 by remember { mutableStateOf("") }
    // When true, the decline confirmation dialog is shown.
    var declineConfirm by remember { mutableStateOf(false) }
    // lane picks the title and the wording.
    val lane = s(info?.get("lane"))
    // The column scrolls and pads for the system bars and the keyboard, so the form stays
    // reachable while typing.
    Column(
        Modifier
            .fillMaxSize()
            .background(p.bgBrush)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .testTag("join"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Wordmark({})
        Spacer(Modifier.height(20.dp))
        // No info with an error gives Invitation Unavailable. Otherwise lane "people" or "family"
        // picks a title, and any other lane, or none, gets the early-access title.
        Text(
            if (info == null && error != null) "Invitation Unavailable"
            else if (lane == "people") "Share Lists on obbetro" else if (lane == "family") "Join Your Group" else "Welcome to Early Access",
            color = p.text, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
        )
        // The invited email shows only when info has a string email.
        s(info?.get("email"))?.let { Text("Invitation for $it", color = p.muted) }
        // The explanation appears only once info has loaded.
        info?.let {
            Text(
                if (lane == "people")
                    "Accept with your Google account or create a password: you get your own space, connected to the person who invited you. Already use obbetro? Sign in and accept it under Settings, My people."
                else "Accept with your Google account or create a password. You can decline without joining.",
                modifier = Modifier.padding(top = 8.dp),
                color = p.muted,
            )
        }
        Spacer(Modifier.height(16.dp))
        // The spinner shows until info or an error arrives.
        if (info == null && error == null) Loading()
        // The whole sign-up form depends on info.
        info?.let {
            // Disabled while busy, so a second tap cannot start another sign-in.
            GradButton("Join with Google", enabled = !busy, onClick = onGoogle)
            Spacer(Modifier.height(16.dp))
            Caps("Or Make a Password")
            Spacer(Modifier.height(8.dp))
            // TitleCase.live gets the old and the new text, and the result is cut to 40
            // characters.
            Field(
                first,
                { first = TitleCase.live(first, it).take(40) },
                "First Name",
                KeyboardType.Text,
                tag = "jfirst"
            )
            Spacer(Modifier.height(8.dp))
            Field(
                last,
                { last = TitleCase.live(last, it).take(40) },
                "Last Name",
                KeyboardType.Text,
                tag = "jlast"
            )
            Spacer(Modifier.height(8.dp))
            // Phone is cut to 20 characters.
            Field(
                phone,
                { phone = it.take(20) },
                "Phone (Optional, International Format)",
                KeyboardType.Phone,
                tag = "jphone"
            )
            Spacer(Modifier.height(8.dp))
            // The password has no length cap.
            Field(pw, { pw = it }, "Password (12+ Characters)", KeyboardType.Password, tag = "jpw", secret = true)
            Spacer(Modifier.height(8.dp))
            Field(pw2, { pw2 = it }, "Confirm Password", KeyboardType.Password, tag = "jpw2", secret = true)
            Spacer(Modifier.height(12.dp))
            // Last name and phone are optional. For example, a non-blank first name with two
            // matching 12-character passwords enables Continue, while passwords of 11 characters
            // or ones that differ do not.
            OutlineButton(
                "Continue",
                Modifier.testTag("jgo"),
                enabled = !busy && first.isNotBlank() && pw.length >= 12 && pw == pw2,
                onClick = { onPassword(first, last, phone, pw) }
            )
            // Declining first asks for confirmation.
            TextButton(onClick = { declineConfirm = true }, modifier = Modifier.testTag("jdecline")) {
                Text("Decline Invitation", color = p.muted)
            }
        }
        // The error text shows at the bottom of the form, in the danger colour.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = p.danger)
        }
        // Always shown, even before info loads.
        TextButton(onClick = onBack) { Text("Back to Sign In", color = p.accent) }
    }
    // Tapping outside the dialog or Not Now only closes it.
    if (declineConfirm) {
        // confirm = true is passed to the dialog composable.
        AlertDialog(
            onDismissRequest = { declineConfirm = false },
            title = { Text("Decline Invitation?", color = p.text) },
            text = { Text("You can ignore the invitation or decline to deactivate this link.", color = p.muted) },
            confirmButton = {
                DangerBtn({ declineConfirm = false; onDecline() }, Modifier.testTag("jdecline-ok")) {
                    // The dialog is closed before onDecline runs.
                    Text("Decline")
                }
            },
            dismissButton = {
                DlgBtn({ declineConfirm = false }, primary = false) {
                    Text("Not Now")
                }
            },
            confirm = true,
        )
    }
}

/**
 * Asks for a new password twice and calls onReset with it when both match.
 */
@Composable
fun ResetScreen(busy: Boolean, error: String?, onBack: () -> Unit, onReset: (String) -> Unit) {
    // The palette supplies the colours.
    val p = LocalPalette.current
    // The typed passwords live only in this composition.
    var pw by remember { mutableStateOf("") }
    var pw2 by remember { mutableStateOf("") }
    // Pads for the system bars and the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(p.bgBrush)
            .systemBarsPadding()
            .imePadding()
            .padding(24.dp)
            .testTag("reset"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Wordmark({})
        Spacer(Modifier.height(20.dp))
        Text("Reset Password", color = p.text, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(16.dp))
        // Both fields are password fields with the password keyboard.
        Field(pw, { pw = it }, "New Password (12+ Characters)", password = true, tag = "rpw",
            keyboard = KeyboardType.Password)
        Spacer(Modifier.height(8.dp))
        Field(pw2, { pw2 = it }, "Confirm Password", password = true, tag = "rpw2",
            keyboard = KeyboardType.Password)
        Spacer(Modifier.height(12.dp))
        // Enabled only when idle, the password has 12+ characters and both entries match
        GradButton(
            "Continue", Modifier.testTag("rgo"),
            enabled = !busy && pw.length >= 12 && pw == pw2,
        ) { onReset(pw) }
        // The error shows below the button.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = p.danger)
        }
        // Back returns without sending anything.
        TextButton(onClick = onBack) { Text("Back to Sign In", color = p.accent) }
    }
}

// Lets the user pick another list to move an item to; binders, special kinds,
// read-only and archived lists are not offered as targets.
@Composable
fun MoveDialog(lists: List<Map<String, Any?>>, fromId: Long?, onDismiss: () -> Unit, onMove: (Long) -> Unit) {
    // The palette supplies the dialog colours.
    val palette = LocalPalette.current

    // idEq(...) == false drops the source list, and only Boolean true counts as archived. Lists
    // with a missing kind or role pass these tests.
    val targets = lists.filter { idEq(it["id"], fromId) == false && it["kind"] != "binder" && it["kind"] != "vacation" && it["kind"] != "decision" && it["kind"] != "crew" && it["kind"] != "shifts" && it["role"] != "viewer" && truthy(it["archived"]) == false }

    // There is no confirm action, since tapping a row moves the item. The list is capped at 360.dp
    // and scrolls beyond it.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {}, title = { Text("Move to…", color = palette.text) }, text = { LazyColumn(modifier = Modifier.heightIn(max = 360.dp).testTag("movelist")) {
        // Shown when the filter leaves nothing.
        if (targets.isEmpty()) item { Text("No Other Lists to Move to", color = palette.muted) }
        // Rows are keyed by the id text. A tap sends the id as a Long, or 0 when it is not a
        // number.
        items(targets, key = { "${it["id"]}" }) { target ->
            Row(modifier = Modifier.fillMaxWidth().clickable { onMove((target["id"] as? Number)?.toLong() ?: 0L) }.padding(vertical = 10.dp)) {
                // A missing name prints as "null".
                Text("${target["name"]}", color = palette.text)
            }
        }
    } }, dismissButton = { DlgBtn(onDismiss, primary = false) { Text("Cancel") } })
}
