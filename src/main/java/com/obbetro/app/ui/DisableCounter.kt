package com.obbetro.app.ui

import com.obbetro.shared.J

/** Turn the item's counter off. */
suspend fun disableCounter(ctx: Ctx, id: Long) {
    // Sends only the counter flag; no other item field is in the body.
    ctx.w("PATCH", "/api/items/$id", J.obj("counter" to false))
}
