/*
 * Unpins a list through the pins remove endpoint, then calls ctx.refresh().
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun removeListPin(ctx: Ctx, listId: Long) {
    ctx.w("POST", "/api/pins/remove", J.obj("kind" to "list", "ref_id" to listId))
    ctx.refresh()
}
