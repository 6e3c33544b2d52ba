/*
 * Flips a list member's role with a PUT, then reloads the share sheet into listState and confirms
 * with a note.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

/** Toggle a member between editor and viewer. */
suspend fun changeRole(
    ctx: Ctx,
    listId: Long,
    userId: Long?,
    member: Map<String, Any?>,
    listState: MutableState<Map<String, Any?>?>,
) {
    // Any role other than viewer, even a missing one, turns into viewer.
    val next = if (member["role"] == "viewer") "editor" else "viewer"
    ctx.w(
        "PUT", "/api/lists/$listId/members",
        J.obj("user_id" to userId, "role" to next),
    )
    reloadShareSheet(ctx, listId, listState)
    ctx.note("Sharing updated")
}
