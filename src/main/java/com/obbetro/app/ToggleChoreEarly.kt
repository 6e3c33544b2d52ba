package com.obbetro.app

import com.obbetro.shared.J

// Mark a chore done early, or take an early completion back; after marking
// it done, offer an UNDO that reverts the early completion.
suspend fun MainActivity.toggleChoreEarly(c: Map<String, Any?>, undo: Boolean, date: String, id: Long, word: String) {
    w(
        "POST",
        "/api/chores/${c["id"]}/${if (undo) "undo" else "done"}-early",
        J.obj("date" to date, "list_id" to id),
    )
    // Only marking done offers an UNDO; it posts undo-early with the same date and list_id.
    if (!undo) undoFor("$word: ${c["title"]}", 4000) { undoEarly(c, date, id) }
}
