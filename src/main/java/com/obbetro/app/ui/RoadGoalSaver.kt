/*
 * Saves a trip's goals together with its budget, closing on success and toasting any other
 * failure.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J
import java.util.concurrent.CancellationException

suspend fun saveRoadGoal(c: Ctx, t: RTrip, g: LinkedHashMap<String, Any?>, onClose: () -> Unit, budState: MutableState<String>) {
    try {
        // A null from parseCents stores a zero budget rather than aborting the save.
        RoadApi.saveTrip(c, t.id, J.obj("goals" to g, "budget" to (CrewMath.parseCents(budState.value) ?: 0L)))
        onClose()
    } catch (e: Exception) { if (e is CancellationException) throw e; c.toast(c.errText(e)) }
}
