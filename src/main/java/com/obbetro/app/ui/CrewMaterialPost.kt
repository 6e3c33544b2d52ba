package com.obbetro.app.ui

// postCrewMaterial POSTs one material row of job j in list listId.
suspend fun postCrewMaterial(ctx: Ctx, listId: Long, j: Obj, b: Obj) {
    // The job id goes into the path using its string form.
    ctx.w("POST", "/api/lists/$listId/crew/jobs/${j["id"]}/materials", b)
}
