package com.obbetro.app.ui

/** Posts a new repeat to the list's chores, then shows "Repeat added". */
suspend fun Ctx.addRepeat(listId: Long, body: Map<String, Any?>) {
    w("POST", "/api/lists/$listId/chores", body)
    // The note follows the POST, so it shows only once that call returns.
    note("Repeat added")
}
