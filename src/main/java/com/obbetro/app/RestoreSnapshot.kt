/*
 * Restores a list in place to its snapshot at time t, then navigates back.
 */
package com.obbetro.app

import com.obbetro.shared.J

suspend fun restoreSnapshot(activity: MainActivity, id: Long, t: Long, whenOf: (Long) -> String) {
    val res = activity.w("POST", "/api/lists/" + id + "/snapshots/restore",
        J.obj("t" to t, "copy" to false, "label" to whenOf(t))) as Map<*, *>
    activity.back()
    val undoT = res["undo_t"]
    // When the reply has undo_t, the undo action restores to that point; otherwise only a note
    // shows.
    if (undoT != null) activity.undoFor("Restored to " + whenOf(t), 8000L) {
        activity.w("POST", "/api/lists/" + id + "/snapshots/restore", J.obj("t" to undoT))
        activity.note("Restore undone")
    } else activity.note("Restored to " + whenOf(t))
}
