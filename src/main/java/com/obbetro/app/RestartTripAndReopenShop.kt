package com.obbetro.app

import com.obbetro.app.ui.Screen
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o

// Restart the trip from inside the shop: step off the current shop page
// (back, one level) and then push the fresh one, so we stay on a shop
// page, just the new one.
internal suspend fun MainActivity.restartTripAndReopenShop(tripId: Long) {
    val res = w("POST", "/api/trips/$tripId/restart", J.obj())
    Widgets.tripsChanged(applicationContext)
    val tid = long_(o(res["trip"])?.get("id"))
    // back() runs only with a new id, so a missing id leaves the current shop page in place.
    if (tid != null) { back(); go(Screen.Shop(tid)) }
}
