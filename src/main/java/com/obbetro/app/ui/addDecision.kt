/*
 * Posts a new question's text to the list, tagged with DecCore.clientId(); it does not call
 * ctx.refresh().
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun addDecision(ctx: Ctx, listId: Long, text: String) {
    ctx.w("POST", "/api/lists/$listId/decisions", J.obj("text" to text, "client_id" to DecCore.clientId()))
}
