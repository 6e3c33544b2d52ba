/*
 * Creates or patches a shift, depending on isNew.
 */
package com.obbetro.app.ui

suspend fun saveShift(
    isNew: Boolean,
    ctx: Ctx,
    listId: Long,
    body: MutableMap<String, Any?>,
    shift: Map<String, Any?>,
) {
    // New shifts copy user_id into body, which changes the caller's map.
    if (isNew) { body["user_id"] = shift["user_id"]; ctx.w("POST", "/api/lists/$listId/shifts", body) }
    else ctx.w("PATCH", "/api/shifts/${shift["id"]}", body)
}
