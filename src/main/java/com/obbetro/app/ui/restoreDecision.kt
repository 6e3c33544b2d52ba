/*
 * Restores a deleted question, shows a note, then refreshes; deleteDecision's undo runs this.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun restoreDecision(ctx: Ctx, id: Long) {
    ctx.w("POST", "/api/decisions/$id/restore", J.obj())
    ctx.note("The question is back")
    ctx.refresh()
}
