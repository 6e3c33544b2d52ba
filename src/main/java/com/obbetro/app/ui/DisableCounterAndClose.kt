package com.obbetro.app.ui

import com.obbetro.shared.J

/** Turn the item's counter off, then close. */
suspend fun disableCounterAndClose(ctx: Ctx, id: Long, onClose: () -> Unit) {
    ctx.w("PATCH", "/api/items/$id", J.obj("counter" to false))
    // Runs only after the PATCH returns; if it throws, this is skipped.
    onClose()
}
