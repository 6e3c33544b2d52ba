package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.o

suspend fun deleteChore(activity: MainActivity, item: Map<String, Any?>) {
    // The chore is only marked inactive, so undo sets active back to true.
    activity.w("PATCH", "/api/chores/${item["chore_id"]}", J.obj("active" to false))
    activity.undo("Deleted ${item["text"]}") { activity.w("PATCH", "/api/chores/${item["chore_id"]}", J.obj("active" to true)) }
}

suspend fun removeChore(activity: MainActivity, c: Map<String, Any?>) {
    val r = activity.w("DELETE", "/api/chores/" + c["id"])
    // Restore returns the server's undo payload, or an empty object if none came.
    activity.undoFor("Deleted ${c["title"]}", 6000L) {
        activity.w("POST", "/api/chores/" + c["id"] + "/restore",
            o(r["undo"]) ?: J.obj())
    }
}
