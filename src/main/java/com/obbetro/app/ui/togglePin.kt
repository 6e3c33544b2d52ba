package com.obbetro.app.ui

import com.obbetro.shared.J

/** Pins or unpins a list; either way the change can be undone. */
internal suspend fun togglePin(ctx: Ctx, isPinned: Boolean, listId: Long, listName: String) {
    // isPinned is the current state, so false means pin now.
    if (!isPinned) {
        ctx.w("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to listId))
        // Neither branch reloads here; only the undo helpers do.
        ctx.undo("Pinned $listName. It's at the top of home.") { removeListPin(ctx, listId) }
    } else {
        ctx.w("POST", "/api/pins/remove", J.obj("kind" to "list", "ref_id" to listId))
        ctx.undo("Unpinned $listName") { addListPin(ctx, listId) }
    }
}
