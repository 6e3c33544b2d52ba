package com.obbetro.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.asMutableList
import com.obbetro.shared.asMutableMap
import com.obbetro.shared.long_
import com.obbetro.shared.truthy
import kotlinx.coroutines.launch

/** Coerce an unknown value to a list of maps (for lists of objects). */
private fun objs(v: Any?): List<Map<String, Any?>> =
  asMutableList(v)?.mapNotNull { asMutableMap(it) } ?: emptyList()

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
  val p = LocalPalette.current
  val ctx = LocalContext.current; val scope = rememberCoroutineScope()
  var suggested by remember { mutableStateOf<StoreSuggest.Hit?>(null) }
  var suggestBusy by remember { mutableStateOf("") }; var confirm by remember { mutableStateOf<StoreSuggest.Hit?>(null) }

  fun suggest() {
    scope.launch {
      val loc = p1GetLocation(ctx)
      // Without a location, onSuggest is never called and the message replaces the busy text,
      // which enables the button again.
      if (loc == null) { suggestBusy = "I can't get your location. Copy your store from a recent receipt."; return@launch }
      try {
        // A failing onSuggest is treated the same as finding no store. suggested is overwritten
        // even with null, so an earlier hit does not survive a failed lookup.
        val hit = StoreSuggest.hit(onSuggest(loc.first, loc.second))
        suggested = hit
        if (hit == null) suggestBusy = "None nearby. Tap ${StoreSuggest.admit()} and we'll hear it out."
        else confirm = hit // confirm step before ever using the hit
      } catch (_: Exception) { suggestBusy = "None nearby. Tap ${StoreSuggest.admit()} and we'll hear it out." }
    }
  }

  // Suggest a store once at least one location permission was granted.
  val suggestPerms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { g ->
    if (!g.values.any { it }) suggestBusy = "Location was not shared. Pick the store yourself."
    else suggest()
  }
  // Archived lists are never offered, even when canShop allows them.
  val shop = lists.filter { canShop(it) && !truthy(it["archived"]) }
  // Preselect the shoppable lists (only the preselected one if given), at most 10.
  val sel = remember(shop) {
    // Keyed on shop, so any change to the shoppable lists rebuilds the selection and drops the
    // user's toggles.
    mutableStateListOf<Long>().apply {
      // Lists without a readable id are skipped before the cap. For example, 12 shoppable lists
      // with no preselect give the first 10 ids.
      addAll(shop.mapNotNull { long_(it["id"]) }.filter { preselect == null || it == preselect }.take(10))
    }
  }
  // Set only when the user answers yes in the confirm dialog, never straight from the lookup.
  var mm by remember { mutableStateOf<StoreSuggest.Hit?>(null) }
  var ex by remember { mutableStateOf(false) }; var nm by remember { mutableStateOf("") }
  // Rebuilt from recips0 whenever people or recips0 change, which discards recipients picked here.
  val rs = remember(people, recips0) { mutableStateListOf<Long>().apply { addAll(recips0) } }

  Page("Start Shopping", "Shopping Mode", onBack) {
    LazyColumn(Modifier.fillMaxSize().testTag("starttrip"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      item {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.card).border(1.dp, p.line, RoundedCornerShape(12.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
          CleoAvatar(44.dp); Spacer(Modifier.width(12.dp))
          Text("Shop now and we'll keep track, or shop later and I'll check the story. Either way it lands right on your list.", color = p.muted, fontSize = 12.sp)
        }
      }

      if (active.isNotEmpty()) item {
        // Only the first active trip is shown.
        val a = active.first()
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.accentSoft).border(1.dp, p.accent, RoundedCornerShape(12.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
          Text("You have an active trip at ${a["store"] ?: ""}.", color = p.text, fontSize = 12.sp, modifier = Modifier.weight(1f))
          // If the trip has no readable id, tapping does nothing.
          Text("OPEN", color = p.accent, fontWeight = FontWeight.Black, modifier = Modifier.clickable { long_(a["id"])?.let(onOpenTrip) })
        }
      }

      if (!ex) item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          if (stores.isEmpty()) Text("We don't have stores set up yet, so pick 'No Specific Store'.", color = p.muted, fontSize = 11.sp)
          // -1L with an empty map means "no specific store". A picked store with no id is sent the
          // same way.
          PrimaryBtn("START MY TRIP", modifier = Modifier.testTag("starttrip-go")) { onStart(-1L, emptyMap(), sel.toList(), rs.toList()) }
          // The button is disabled only while suggestBusy holds exactly this text, so the text
          // here and in the comparison must stay the same. Any later message written to
          // suggestBusy enables the button again.
          OutlineBtn("📍 I'M HERE — THAT'S MY STORE", modifier = Modifier.testTag("starttrip-here"), enabled = suggestBusy != "Finding your store…", onClick = { suggestBusy = "Finding your store…"; suggestPerms.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)) })
          if (suggestBusy.isNotEmpty()) Text(suggestBusy, color = p.muted, fontSize = 11.sp)
          mm?.let { hit -> Text(StoreSuggest.confirmText(hit), color = p.text, fontSize = 12.sp) }
          // A store with no readable id falls back to -1L but still passes its own map.
          SelectablePicker(stores, isFind = false, onPick = { store -> onStart(long_(store["id"]) ?: -1L, store, sel.toList(), rs.toList()) })
        }
      }

      // List picker; hidden while the new-list form is open.
      if (!ex) item {
        // The new-list form is closed before starting. An id not found in shop is sent with an
        // empty map.
        RecipientPicker("trip", shop, sel) { listId -> ex = false; onStart(listId, shop.find { long_(it["id"]) == listId } ?: emptyMap(), sel.toList(), rs.toList()) }
      }
    }
  }
  // "Are You Here?" confirm; tapping outside the dialog does nothing.
  confirm?.let { hit -> AlertDialog(onDismissRequest = {},
    confirmButton = { DlgBtn({ confirm = null; mm = hit; suggestBusy = "" }, modifier = Modifier.testTag("store-suggest-yes"), primary = true) { Text(StoreSuggest.yes(hit)) } },
    dismissButton = { DlgBtn({ confirm = null; suggestBusy = "OK — pick the store yourself." }, primary = false) { Text("NO") } },
    title = { Text("Are You Here?", color = p.text) }, text = { Text(StoreSuggest.confirmText(hit), color = p.muted) }, modal = true) }
}
