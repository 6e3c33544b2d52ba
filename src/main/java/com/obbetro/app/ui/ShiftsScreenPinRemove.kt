package com.obbetro.app.ui

import com.obbetro.shared.J

/**
 * Unpins a list through the remove endpoint, then refreshes so the change shows.
 */
suspend fun pinRemove(ctx: Ctx, listId: Long) {
    ctx.w("POST", "/api/pins/remove", J.obj("kind" to "list", "ref_id" to listId))
    ctx.refresh()
}
