package com.obbetro.app.ui

import com.obbetro.shared.long_
import com.obbetro.shared.o

/// Create a new job or update this one, then hand the saved job's id
/// to onSaved.
internal suspend fun crewSaveJob(j: Map<String, Any?>?, c: Ctx, listId: Long, b: Map<String, Any?>, onSaved: (Long?) -> Unit) {

                    // No j means create by POST. Otherwise PATCH this job with the same body.
                    val res = if (j == null) c.w("POST", "/api/lists/$listId/crew/jobs", b)
                    else c.w("PATCH", "/api/lists/$listId/crew/jobs/${j["id"]}", b)
                    // onSaved gets null when the reply has no job or no id.
                    onSaved(long_(o(res["job"])?.get("id")))

}
