/*
 * Undoes a title-case batch, notes it and refreshes; other failures become a toast, with fallback
 * text when errText is blank.
 */
package com.obbetro.app

import com.obbetro.shared.J
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.undoBatch(batch: String) {
    try {
        w("POST", "/api/title-case/undo", J.obj("batch" to batch))
        note("Undone")
        refresh()
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops.
        if (e is CancellationException) throw e
        toast(errText(e).ifBlank { "Could not undo" })
    }
}
