package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.truthy

/** Send an invitation by email, then clear the input and reload the list. */
suspend fun sendInvite(
    ctx: Ctx,
    listId: Long,
    sent: String,
    viewerState: MutableState<Boolean>,
    emailState: MutableState<String>,
    listState: MutableState<Map<String, Any?>?>,
) {
    // The cast requires the response to be a map.
    val resp = ctx.w(
        "POST", "/api/lists/$listId/invite",
        InviteRules.body(sent, viewerState.value),
    ) as Map<String, Any?>
    // Cleared only once the request has returned.
    emailState.value = ""
    reloadShareSheet(ctx, listId, listState)
    // The toast wording depends on whether "added" is truthy.
    ctx.note(InviteRules.toast(resp["added"].truthy(), sent))
}
