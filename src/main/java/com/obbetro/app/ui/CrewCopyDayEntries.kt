/*
 * Copies the chosen day entries onto date s, looking up each entry's worker in W and skipping
 * entries whose worker is absent.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.long_

/// Copy the picked day entries into this day: one queued PUT
/// per worker. Each entry keeps its OWN numbers.
internal suspend fun crewCopyDayEntries(picks: List<Map<String, Any?>>, W: Map<Long, Map<String, Any?>>, s: String, c: Ctx, listId: Long, j: Map<String, Any?>) {

                    picks.forEach { x ->
                        val wk = W[long_(x["worker_id"])] ?: return@forEach
                        // Hourly workers always send units of 2. Others keep the copied units and
                        // fall back to 2 when those are missing.
                        val isHour = wk["pay_by"] == "hour"
                        val payload: MutableMap<String, Any?> = J.obj(
                            "worker_id" to wk["id"], "date" to s,
                            "units" to if (isHour) 2L else (long_(x["units"]) ?: 2L),
                            "via" to "copy"
                        )
                        // Copied hours_x100 falls back to 800 when the entry lacks it.
                        if (wk["pay_by"] == "hour") payload["hours_x100"] = long_(x["hours_x100"]) ?: 800L
                        c.app.repo.write("PUT", "/api/lists/$listId/crew/jobs/${j["id"]}/days",
                            payload, true, "${wk["name"]} ${CrewMath.dayLong(s)}")
                    }
                    c.note("Added ${picks.size} to ${CrewMath.dayLong(s)}")

}
