package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.o

suspend fun deleteChore(activity: MainActivity, c: Map<String, Any?>) {
    val r = activity.w("DELETE", "/api/chores/" + c["id"])
    // Restore returns the server's undo payload, or an empty object if none came.
    activity.undoFor("Deleted ${c["title"]}", 6000L) {
        activity.w("POST", "/api/chores/" + c["id"] + "/restore",
            o(r["undo"]) ?: J.obj())
    }
}
