package com.obbetro.app

import com.obbetro.app.ui.ListMessages
import com.obbetro.shared.J

/** "Pin list here": pins the list (shared or not), bumps [MainActivity.tick]
 *  and offers an undo snackbar. */
internal suspend fun pinListHere(
    app: MainActivity,
    listId: Long,
    pinShared: Boolean,
    list: Map<String, Any?>
) {
    // The pin body carries the shared flag, but the undo removal below identifies the pin by kind
    // and ref_id only.
    app.w(
        "POST",
        "/api/pins",
        J.obj("kind" to "list", "ref_id" to listId, "shared" to pinShared)
    )
    // Bumped only after the pin POST returns.
    app.tick.intValue++
    app.undo(ListMessages.pinnedMsg(list["name"].toString(), "list")) {
        app.w(
            "POST",
            "/api/pins/remove",
            J.obj("kind" to "list", "ref_id" to listId)
        )
    }
}
