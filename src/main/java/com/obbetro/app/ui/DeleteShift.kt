/*
 * Deletes a shift, and its undo restores it and then refreshes.
 */
package com.obbetro.app.ui

suspend fun deleteShift(ctx: Ctx, id: Any?) {
    ctx.w("DELETE", "/api/shifts/$id")
    ctx.undo("Shift deleted") { ctx.w("POST", "/api/shifts/$id/restore"); ctx.refresh() }
}
