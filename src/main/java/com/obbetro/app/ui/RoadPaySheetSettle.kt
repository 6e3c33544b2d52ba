/*
 * Records a settlement as an expense paid by settle.from and split to settle.to, closes the sheet,
 * reloads, and offers an undo that deletes that expense; failures clear busy and show a toast.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal fun roadPaySheetSettle(
    c: Ctx, trip: RTrip, settle: RSettle, onClose: () -> Unit,
    fromName: String, toName: String, amtText: String,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        val created = RoadApi.addExpense(c, trip.id, J.obj(
            "cat" to "other", "amt" to settle.amt, "by_k" to settle.from,
            "split" to jarr(settle.to),
            "note" to RoadMoneyRules.settleNote(trip, settle.from, settle.to),
        ))
        onClose()
        RoadStore.reload(c)
        // Undo removes the settlement expense again
        c.undo("$fromName → $toName $amtText marked as paid", {
            RoadApi.deleteExpense(c, created.id); RoadStore.reload(c)
        })
    } catch (e: Exception) {
        // Cancellation propagates instead of showing a toast or clearing busy.
        if (e is CancellationException) throw e
        // Lets the user try again.
        busy.value = false
        c.toast(c.errText(e))
    }
}
