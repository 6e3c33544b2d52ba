package com.obbetro.app.ui

/** Restores an archived worker to the crew. */
internal class RestoreWorkerAction(private val ctx: Ctx, private val listId: Long, private val w: Map<String, Any?>) {
    suspend operator fun invoke() {
        ctx.w("POST", "/api/lists/$listId/crew/workers/${w["id"]}/restore")
        // Runs after the POST call returns, so the note never precedes the request.
        ctx.note("${w["name"]} is back on your crew")
    }
}
