package com.obbetro.app

import com.obbetro.app.ui.Screen
import com.obbetro.shared.J

// End the current trip, go Home and offer an undo that restarts it.
internal suspend fun MainActivity.endTripAndOfferRestart(tripId: Long) {
    w("POST", "/api/trips/$tripId/end", J.obj())
    Widgets.tripsChanged(applicationContext)
    go(Screen.Home)
    // The undo restarts the ended trip by its original id.
    undoAs("Trip ended", "Restart") { restartTripAndOpenShop(tripId) }
}
