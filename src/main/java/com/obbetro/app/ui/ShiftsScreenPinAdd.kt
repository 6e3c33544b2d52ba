/*
 * Pins a list by posting its id as kind "list", then refreshes the screen.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun pinAdd(ctx: Ctx, listId: Long) {
    ctx.w("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to listId))
    ctx.refresh()
}
