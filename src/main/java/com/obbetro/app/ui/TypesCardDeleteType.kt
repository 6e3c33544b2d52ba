package com.obbetro.app.ui

import com.obbetro.shared.J

/** Deletes the type and offers an undo that restores it. */
internal suspend fun deleteType(
    c: Ctx,
    type: Map<String, Any?>,
    onChanged: () -> Unit,
) {
    c.w("DELETE", "/api/types/${type["id"]}")
    onChanged()
    // The undo calls undelete for the same id, then refreshes again.
    c.undo("${type["name"]} type deleted") {
        c.w("POST", "/api/types/${type["id"]}/undelete", J.obj())
        c.note("Type restored")
        onChanged()
    }
}
