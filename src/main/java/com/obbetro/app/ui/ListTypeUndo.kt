package com.obbetro.app.ui

/** Undo re-applies the prior kind. */
internal suspend fun ListTypeUndo(c: Ctx, id: Long, from: String) {
    // Same request as the change, with the earlier kind, so it reverses the switch.
    c.w("PATCH", "/api/lists/$id", KindRules.body(from))
}
