package com.obbetro.app.ui

/** Save a counter's changed settings. */
suspend fun saveCounterItem(ctx: Ctx, id: Long, patch: MutableMap<String, Any?>) {
    // The patch is sent as given; nothing is added or checked here.
    ctx.w("PATCH", "/api/items/$id", patch)
}
