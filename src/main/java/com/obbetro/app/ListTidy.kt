package com.obbetro.app

import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J

// Tidy on demand — POST /tidy; the tidied sections come back under `tidied`.
suspend fun MainActivity.listTidy(id: Long) {
    val r = w("POST", "/api/lists/$id/tidy", J.obj())
    val moved = jobjs(r["tidied"])
    // When nothing moved, lastTidy stays unchanged and no undo is offered.
    if (moved.isEmpty()) { note("Nothing to Tidy"); return }
    // Keeps the list id and a copy of the sections; it is cleared only after the undo POST
    // returns.
    lastTidy = id to moved.toMutableList()
    // 10-second Undo posts the tidied sections back to /tidy/undo.
    undoFor("Tidied " + moved.joinToString(", ") { it["name"].toString() }, 10000) {
        w("POST", "/api/lists/$id/tidy/undo", J.obj("sections" to moved.toMutableList()))
        lastTidy = null
    }
}
