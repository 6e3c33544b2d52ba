package com.obbetro.app.ui

/** Creates the shift type, or updates it when one is being edited. */
internal suspend fun shTypeSave(
    t: Map<String, Any?>?,
    c: Ctx,
    listId: Long,
    b: Map<String, Any?>,
) {
    // Null t means a new type; both branches send b.
    if (t == null) {
        c.w("POST", "/api/lists/$listId/shift-types", b)
    } else {
        c.w("PATCH", "/api/lists/$listId/shift-types/${t["id"]}", b)
    }
}
