/*
 * Deletes the question, then offers an undo that calls restoreDecision with the same id.
 */
package com.obbetro.app.ui

internal suspend fun deleteDecision(ctx: Ctx, id: Long) {
    ctx.w("DELETE", "/api/decisions/$id")
    ctx.undo("Question deleted") { restoreDecision(ctx, id) }
}
