package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s

// Restore a trashed snapshot, then offer a one-tap jump back where it came from.
internal suspend fun restoreDeletedList(c: Ctx, t: Map<String, Any?>) {
    val r = c.w("POST", "/api/snapshots/deleted/" + t["id"] + "/restore", J.obj())
    val name = t["name"].s() ?: "Untitled"
    val nestedList = r["list"].o()
    // Prefer the nested list's id, then the response's list_id.
    val lid = long_(nestedList?.get("id"))
        ?: long_(r["list_id"])
        ?: long_(t["list_id"])                        // fall back to the trash row's own list_id
    // A restored list names no containing list.
    val msg = if (t["kind"] == "list") "“$name” is back" else "“$name” is back in ${t["list_name"].s() ?: "its list"}"
    val openList = lid
    if (openList != null) {
        c.action(msg, "Open") { c.openList(openList) }
    } else {
        // No list id means nothing to open.
        c.note(msg)
    }
}
