package com.obbetro.app.ui

// Archive a crew worker and report it.
suspend fun archiveCrewWorker(c: Ctx, listId: Long, w: MAny) {
    // The note follows the request, so it shows only once c.w returns.
    c.w("POST", "/api/lists/$listId/crew/workers/${w["id"]}/archive")
    c.note("${w["name"]} archived")
}
