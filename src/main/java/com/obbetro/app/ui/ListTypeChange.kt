package com.obbetro.app.ui

/**
 * Apply a list-type switch (`PATCH /api/lists/:id`), then offer an undo
 * through [Ctx.undo] that switches back to the previous kind.
 */
internal suspend fun ListTypeChange(
    c: Ctx,
    id: Long,
    to: String,
    user: Map<String, Any?>,
    types: List<Map<String, Any?>>,
    from: String,
) {
    // If this write throws, the undo below is never offered.
    c.w("PATCH", "/api/lists/$id", KindRules.body(to))
    val label = KindRules.title(KindRules.name(to, user, types))
    // Captures the kind from before the switch, so undo restores it.
    c.undo("Changed to $label") { ListTypeUndo(c, id, from) }
}
