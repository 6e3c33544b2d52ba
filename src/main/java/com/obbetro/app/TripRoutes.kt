/*
 * Sets up the start-trip screen and a running trip. StartTripRoute loads lists, stores, active
 * trips, the user and the saved trip recipients, and starts a trip through saveNewTrip. ShopRoute
 * loads one trip and fills its list pages through loadTripLists. It loads those pages again when
 * the trip data, c.tick or the repo's changed flag changes.
 */
package com.obbetro.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.ItemOps
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.ShopScreen
import com.obbetro.app.ui.StartTripScreen
import com.obbetro.app.ui.StoreSuggest
import com.obbetro.app.ui.jobjs
import com.obbetro.app.ui.load
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s

/** Start a shopping trip. */
@Composable
internal fun MainActivity.StartTripRoute(c: Ctx) {
    // Load errors are ignored here; missing data gives empty lists.
    val (listsData, _) = c.load("lists", "/api/lists")
    val (storesData, _) = c.load("stores", "/api/stores")
    val (activeData, _) = c.load("trips", "/api/trips/active")
    val (meD, _) = c.load("me", "/api/me")
    val (recipsData, _) = c.load("trip-recipients", "/api/me/trip-recipients")
    // Own lists come first, then lists shared with the user.
    val lists = listsData?.let { jobjs(it["lists"]) + jobjs(it["shared_with_me"]) } ?: emptyList()
    // The household's other people, by name, are who can hear where I'm shopping.
    val people = jobjs(meD?.get("members")).filter { !idEq(it["id"], me) }.map { J.obj("id" to it["id"], "name" to it["display_name"]) }
    // onBack clears startTrip before going back; non-numeric saved recipient ids are dropped. With
    // store -1, store.takeIf passes null.
    StartTripScreen(
        lists, jobjs(storesData?.get("stores")), startTrip.value, jobjs(activeData?.get("trips")), me,
        onBack = { startTrip.value = null; back() },
        onOpenTrip = { go(Screen.Shop(it)) },
        onAddStore = { n, here -> launchAct { postNewStore(n, here) } },
        onSuggest = { lat, lng -> app.api.ok("POST", "/api/stores/suggest", StoreSuggest.body(lat, lng)) },
        people = people,
        recips0 = a(recipsData?.get("user_ids"))?.mapNotNull { long_(it) } ?: emptyList(),
        toast = { toast(it) },
        // -1 is "no particular store"; with nobody to tell, the saved recipients are left alone.
        onStart = { store, _, ids, recips -> launchAct { saveNewTrip(null, store.takeIf { it > 0 }, recips.takeIf { people.isNotEmpty() }, ids, startTrip.value) } },
    )
}

/** Shop: a running trip. */
@Composable
internal fun MainActivity.ShopRoute(c: Ctx, tripId: Long) {
    // Each trip is loaded under its own key.
    val (trip, err) = c.load("trip$tripId", "/api/trips/$tripId")
    // Reset when tripId changes; loadTripLists fills it.
    val pages = remember(tripId) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val changed by app.repo.changed.collectAsState()
    // Runs again when the trip data, c.tick or the repo's changed value changes.
    LaunchedEffect(trip, c.tick, changed) { loadTripLists(this@ShopRoute, trip, pages) }
    val t = o(trip?.get("trip"))
    // Null when the trip has no shopper_name; onAdd passes "" in that case.
    val who = s(t?.get("shopper_name"))
    val ops = ItemOps(
        tick = { i, to -> launchAct { w("PATCH", "/api/items/${i["id"]}", J.obj("checked" to to)) } },
        tomorrow = { i -> launchAct { moveToTomorrow(i) } },
        delete = ItemOpsDeleteRef(this),
    )
    // onAdd does nothing when no list is picked or the text is blank.
    ShopScreen(trip, pages.value, me, err, { back() }, ops,
        onAdd = { lid, text -> if (lid != null && text.isNotBlank()) launchAct { shopAddItemAndNotify(this, lid, text, t?.get("shopper_id"), who ?: "", t) } },
        onEnd = { launchAct { endTripAndOfferRestart(tripId) } },
        onRestart = { launchAct { restartTripAndReopenShop(tripId) } },
        who = who)
}
