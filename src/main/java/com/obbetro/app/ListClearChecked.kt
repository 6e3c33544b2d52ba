package com.obbetro.app

import com.obbetro.shared.J

// Clear checked items; the response is handed to restoreUndo for the undo toast.
suspend fun MainActivity.listClearChecked(id: Long) {
    val r = w("POST", "/api/lists/$id/clear-checked", J.obj())
    // restoreUndo gets the whole response, not just a count.
    restoreUndo(r, "Cleared")
}
