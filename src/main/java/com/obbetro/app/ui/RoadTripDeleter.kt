/*
 * Deletes a trip, then offers an undo that restores it, reloads its list and reports its id.
 */
package com.obbetro.app.ui

import java.util.concurrent.CancellationException

suspend fun deleteTripAndUndo(c: Ctx, t: RTrip, onDeleted: () -> Unit, listId: Long, onSaved: (Long) -> Unit) {
    try {
        RoadApi.deleteTrip(c, t.id)
        // onDeleted and the undo offer happen only if deleteTrip returns without throwing.
        onDeleted()
        c.undo("Deleted ${t.name}") {
            RoadApi.restoreTrip(c, t.id); RoadStore.loadList(c, listId); onSaved(t.id)
        }
    } catch (e: Exception) { if (e is CancellationException) throw e; c.toast(c.errText(e)) }
}
