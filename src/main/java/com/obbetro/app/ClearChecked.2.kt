package com.obbetro.app

import com.obbetro.shared.J

internal class ClearChecked(
    private val activity: MainActivity,
    private val id: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        run {
            val r = activity.w("POST", "/api/lists/$id/clear-checked", J.obj())
            // The server response goes to restoreUndo, which receives the label Cleared.
            activity.restoreUndo(r, "Cleared")
        }
    }
}
