package com.obbetro.app.ui

// Undo "mark paid"; the message also tells when the job was closed.
suspend fun unpayCrewJob(c: Ctx, listId: Long, j: MAny, closed: Boolean) {
    c.w("POST", "/api/lists/$listId/crew/jobs/${j["id"]}/unpay")
    // The message depends on the caller's closed flag, not the server reply.
    c.note(if (closed) "Back to unpaid · Job reopened" else "Back to unpaid")
}
