package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.o

/** Deletes a repeat, given as the repeat itself or as one of its items, with an undo that restores it. */
suspend fun deleteChore(activity: MainActivity, c: Map<String, Any?>) {
    // An item names its repeat in chore_id and its text in text; the repeat itself has id and title.
    val id = c["chore_id"] ?: c["id"]
    val r = activity.w("DELETE", "/api/chores/$id")
    // Restore returns the server's undo payload, or an empty object if none came.
    activity.undoFor("Deleted ${c["title"] ?: c["text"]}", 6000L) {
        activity.w("POST", "/api/chores/$id/restore", o(r["undo"]) ?: J.obj())
    }
}
