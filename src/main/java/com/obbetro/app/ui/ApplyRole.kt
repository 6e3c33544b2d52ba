/*
 * Sets a member's role on a shared list, or removes them, with one write through ctx, then reloads
 * the share sheet into listState and shows a note.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

suspend fun applyRole(
    role: String,
    ctx: Ctx,
    listId: Long,
    userId: Long,
    listState: MutableState<Map<String, Any?>?>,
) {
    // An empty role removes the member from the list
    if (role.isEmpty()) {
        ctx.w("DELETE", "/api/lists/$listId/members/$userId")
    } else {
        // Any non-empty role string is sent unchecked.
        ctx.w(
            "PUT", "/api/lists/$listId/members",
            J.obj("user_id" to userId, "role" to role),
        )
    }
    reloadShareSheet(ctx, listId, listState)
    ctx.note("Sharing updated")
}
