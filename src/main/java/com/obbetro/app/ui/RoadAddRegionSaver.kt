/*
 * Appends one region code to a trip's saved regions, then closes, reports the code and announces
 * it in a toast.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import java.util.ArrayList
import java.util.concurrent.CancellationException

suspend fun saveAddedRegion(
    c: Ctx, t: RTrip, code: String,
    onClose: () -> Unit, onAdded: (String) -> Unit
) {
    try {
        // Callbacks run only after saveTrip returns; cancellation is rethrown, and other failures
        // show an error toast instead.
        RoadApi.saveTrip(c, t.id, J.obj("regions" to ArrayList(t.regions + code)))
        onClose()
        onAdded(code)
        c.toast("${RP.stateName(code)} added")
    } catch (e: Exception) { if (e is CancellationException) throw e; c.toast(c.errText(e)) }
}
