/*
 * Saves the day editor for one job. An optional new worker goes out as a direct POST, then each
 * picked worker found in W gets a queued PUT, and a note reports the count.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J
import com.obbetro.shared.TitleCase

/// Save the day editor on one job. A fresh (nn) worker is created
/// first with today's numbers, then every picked worker gets a
/// queued day entry carrying `via` "roster".
internal suspend fun crewAddDaySave(nn: String, c: Ctx, listId: Long, pbNew: String, j: Map<String, Any?>,
    s: String, W: Map<Long, Map<String, Any?>>,
    rate: MutableState<String>, u: MutableState<Long>,
    picked: MutableState<Set<Long>>) {

                            // An empty nn means no new worker. This function queues no separate
                            // day entry for the new worker, because the job id and date s ride
                            // along in its POST.
                            if (nn.isNotEmpty()) {
                                c.w("POST", "/api/lists/$listId/crew/workers", J.obj(
                                    "name" to TitleCase.capWords(nn), "rate" to rate.value,
                                    "pay_by" to pbNew, "job_id" to j["id"], "date" to s).apply {
                                    // For hourly pay, u picks fixed hundredths of hours: u of 1
                                    // sends 400 (4.00 hours) and any other value sends 800. Other
                                    // pay_by values send u itself as units.
                                    if (pbNew == "hour") put("hours_x100", if (u.value == 1L) 400 else 800)
                                    else put("units", u.value)
                                })
                            }
                            picked.value.forEach { id ->
                                val wk = W[id] ?: return@forEach
                                // pay_by comes from each worker's own W record, not from pbNew.
                                val isHour = wk["pay_by"] == "hour"
                                val payload2: MutableMap<String, Any?> = J.obj(
                                    "worker_id" to id, "date" to s,
                                    "units" to if (isHour) 2L else u.value,
                                    "via" to "roster")
                                // Hourly workers always send units of 2 and take their hours from
                                // the same u rule as the new worker.
                                if (isHour) payload2["hours_x100"] = if (u.value == 1L) 400 else 800
                                c.app.repo.write("PUT", "/api/lists/$listId/crew/jobs/${j["id"]}/days",
                                    payload2, true, "${wk["name"]} ${CrewMath.dayLong(s)}")
                            }
                            // The count adds one when nn is non-empty, so 3 picked plus a name
                            // reads "Added 4".
                            c.note("Added ${picked.value.size + if (nn.isNotEmpty()) 1 else 0} to ${CrewMath.dayLong(s)}")

}
