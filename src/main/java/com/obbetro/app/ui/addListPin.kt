/*
 * Pins a list through the pins endpoint, then calls ctx.refresh().
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun addListPin(ctx: Ctx, listId: Long) {
    ctx.w("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to listId))
    ctx.refresh()
}
