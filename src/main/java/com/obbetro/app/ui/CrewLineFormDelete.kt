/*
 * Passes DELETE and the path built from this line's id to c.w.
 */
package com.obbetro.app.ui

internal class CrewLineFormDelete(private val c: Ctx, private val listId: Long, private val line: Map<String, Any?>) :
    suspend () -> Unit {
    override suspend fun invoke() {
        c.w("DELETE", "/api/lists/$listId/crew/lines/${line["id"]}")
    }
}
