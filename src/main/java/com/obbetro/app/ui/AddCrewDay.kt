package com.obbetro.app.ui

import com.obbetro.shared.J

// Add a crew day for a worker on a job (-> "worker Mon 5 Jun").
// Units start at 0; an hourly worker's day also starts at 0 hours.
suspend fun addCrewDay(c: Ctx, listId: Long, j: MAny, w: MAny, d0: String) {
    val body: MutableMap<String, Any?> =
        J.obj("worker_id" to w["id"], "date" to d0, "units" to 0)
    // Only workers paid by the hour get hours_x100; for others the body carries units alone.
    if (w["pay_by"] == "hour") body["hours_x100"] = 0
    c.app.repo.write(
        "PUT", "/api/lists/$listId/crew/jobs/${j["id"]}/days", body, true,
        "${w["name"]} ${CrewMath.dayLong(d0)}",
    )
}
