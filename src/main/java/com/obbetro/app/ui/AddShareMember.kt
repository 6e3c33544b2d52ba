package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

// reload refreshes the share sheet's list state after the change
suspend fun Ctx.addShareMember(listId: Long, id: Long, viewer: MutableState<Boolean>, state: MutableState<Map<String, Any?>?>, reload: suspend (Long, MutableState<Map<String, Any?>?>) -> Unit) {
    // True viewer.value sends role "viewer", false sends "editor"; reload waits for the PUT.
    w("PUT", "/api/lists/$listId/members", J.obj("user_id" to id, "role" to if(viewer.value) "viewer" else "editor")); reload(listId, state); note("Sharing updated")
}
