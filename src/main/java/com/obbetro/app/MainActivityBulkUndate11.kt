package com.obbetro.app

import com.obbetro.shared.J

/** Asks the server to undo a bulk date change described by [rec]. */
internal suspend fun MainActivity.undoBulkDate(rec: Map<String, Any?>) {
    // The record is sent back whole, nested under the undo key.
    val undo = J.obj("undo" to rec)
    w("POST", "/api/items/bulk-date/undo", undo)
}
