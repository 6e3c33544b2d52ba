package com.obbetro.app

import com.obbetro.shared.J

// Undo a missed-items action using the response's `undo` value.
suspend fun MainActivity.undoMissed(id: Long, r: Map<String, Any?>) {
    // The undo value goes back as given; a reply without it sends null.
    w("POST", "/api/lists/$id/missed/undo",
        J.obj("undo" to r["undo"]))
}
