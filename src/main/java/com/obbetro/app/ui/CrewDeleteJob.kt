package com.obbetro.app.ui

/// Delete the job, tell the user, then back out.
internal suspend fun crewDeleteJob(c: Ctx, listId: Long, jid: Long, gone: () -> Unit) {

                // The note and gone() run only after the DELETE call returns.
                c.w("DELETE", "/api/lists/$listId/crew/jobs/$jid")
                c.note("Job deleted")
                gone()

}
