package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

// reload refreshes the share sheet's list state after the change
suspend fun Ctx.removeShareMember(listId: Long, uid: Long?, state: MutableState<Map<String, Any?>?>, reload: suspend (Long, MutableState<Map<String, Any?>?>) -> Unit) {
    // Reload and the note run only after the delete call returns without throwing.
    w("DELETE", "/api/lists/$listId/members/$uid")
    reload(listId, state); note("Sharing updated")
}
