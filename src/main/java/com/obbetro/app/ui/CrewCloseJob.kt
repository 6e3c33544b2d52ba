/*
 * Closes the job on the server with one direct write whose body sets confirm to true.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

/// Close this job for real.
internal suspend fun crewCloseJob(c: Ctx, listId: Long, j: Map<String, Any?>) {

                    c.w("POST", "/api/lists/$listId/crew/jobs/${j["id"]}/close",
                        J.obj("confirm" to true))

}
