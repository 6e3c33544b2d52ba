package com.obbetro.app

import com.obbetro.shared.J

// Per-chore undo of an early completion.
suspend fun MainActivity.undoEarly(c: Map<String, Any?>, date: String, id: Long) {
    // The chore id goes in the path; date and list_id go in the body.
    w("POST", "/api/chores/${c["id"]}/undo-early",
        J.obj("date" to date, "list_id" to id))
}
