/*
 * Passes POST and the job's reopen path to c.w, then notes that the job reopened.
 */
package com.obbetro.app.ui

internal class CrewJobPageReopen(private val c: Ctx, private val listId: Long, private val jid: Long) :
    suspend () -> Unit {
    override suspend fun invoke() {
        c.w("POST", "/api/lists/$listId/crew/jobs/$jid/reopen")
        c.note("Job reopened")
    }
}
