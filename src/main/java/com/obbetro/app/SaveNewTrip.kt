/*
 * Starts a trip through a chain of w calls: it creates the new store first if one is given, saves
 * recipients if given, then posts the trip with the store and picked list ids. After that it
 * clears startTrip, leaves StartTrip, opens a list and refreshes.
 */
package com.obbetro.app

import com.obbetro.app.ui.Screen
import com.obbetro.shared.J
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o

internal suspend fun MainActivity.saveNewTrip(
    newStore: Map<String, Any?>?,
    store0: Long?,
    recips: List<Long>?,
    ids: List<Long>,
    preselect: Long?,
) {
    var storeId = store0
    if (newStore != null) {
        val r = w("POST", "/api/stores", newStore) as Map<String, Any?>
        // Keeps store0 when the response yields no store id.
        storeId = long_(o(r["store"])?.get("id")) ?: storeId
    }
    if (recips != null) {
        w("PUT", "/api/me/trip-recipients",
            J.obj("user_ids" to recips.toMutableList()))
    }
    val tr = w("POST", "/api/trips",
        J.obj("store_id" to storeId, "list_ids" to ids.toMutableList())) as Map<String, Any?>

    // Let the widget know the trips changed.
    Widgets.tripsChanged(applicationContext)
    startTrip.value = null
    // Pops only when StartTrip is on top, so other screens stay put.
    if (stack.last() == Screen.StartTrip) back()

    // Open the preselected list if it was among the picked ones, else the first picked list.
    val contextId = preselect?.takeIf { p -> ids.any { idEq(it, p) } }
        ?: ids.firstOrNull()?.toString()?.toLongOrNull()
    if (contextId != null) go(Screen.ListS(contextId))
    if (tr["trip"] != null) refresh()
}
