package com.obbetro.app.ui

/** Deletes the shift type, then goes back to Types. */
internal suspend fun shTypeDelete(
    c: Ctx,
    listId: Long,
    t: Map<String, Any?>,
    show: (ShiftDlg) -> Unit,
) {
    c.w("DELETE", "/api/lists/$listId/shift-types/${t["id"]}")
    // Types is shown only after the delete call returns.
    show(ShiftDlg.Types)
}
