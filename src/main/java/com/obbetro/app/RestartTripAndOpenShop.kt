package com.obbetro.app

import com.obbetro.app.ui.Screen
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o

// Restart a just-ended trip (the "Trip ended, Restart" undo) and step
// into the new shop. Mirrors restartTripAndReopenShop without the pop.
internal suspend fun MainActivity.restartTripAndOpenShop(tripId: Long) {
    val res = w("POST", "/api/trips/$tripId/restart", J.obj())
    Widgets.tripsChanged(applicationContext)
    // The new trip's id comes from the restart response; widgets refresh even without it.
    val tid = long_(o(res["trip"])?.get("id"))
    if (tid != null) go(Screen.Shop(tid))
}
