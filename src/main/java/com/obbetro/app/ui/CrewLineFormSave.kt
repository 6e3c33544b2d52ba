/*
 * Saves a crew line form, patching an existing line by its id or posting a new one.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

internal class CrewLineFormSave(
    private val line: Map<String, Any?>?,
    private val c: Ctx,
    private val listId: Long,
    private val b: MutableMap<String, Any?>,
    private val kind: String,
    private val who: MutableState<Long>,
) {
    suspend operator fun invoke() {
        val line = line
        if (line != null) {
            c.w("PATCH", "/api/lists/$listId/crew/lines/${line["id"]}", b)
        } else {
            // Only for new lines: kind and worker_id are written into the caller's map b before it
            // is posted.
            b["kind"] = kind; b["worker_id"] = who.value
            c.w("POST", "/api/lists/$listId/crew/lines", b)
        }
    }
}
