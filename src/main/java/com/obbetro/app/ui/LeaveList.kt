package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

/** Leave a shared list, close the sheet and go back. */
suspend fun leaveList(
    ctx: Ctx,
    listId: Long,
    onDismiss: () -> Unit,
    listState: MutableState<Map<String, Any?>?>,
) {
    ctx.w("DELETE", "/api/lists/$listId/members/${ctx.me}")
    onDismiss()
    ctx.back()
    // Read after navigating back; a missing list or name shows empty quotes.
    val name = listState.value?.get("name") ?: ""
    ctx.note("Left \"$name\"")
}
