/*
 * PUTs the pay body to a path keyed by the row's user_id.
 */
package com.obbetro.app.ui

suspend fun savePayForUser(
    ctx: Ctx,
    listId: Long,
    r: Map<String, Any?>,
    body: Map<String, Any?>,
) {
    ctx.w("PUT", "/api/lists/$listId/shift-pay/${r["user_id"]}", body)
}
