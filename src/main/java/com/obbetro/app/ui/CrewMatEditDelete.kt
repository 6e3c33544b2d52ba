/*
 * Deletes one crew material under the list by its id, then notes "Deleted".
 */
package com.obbetro.app.ui

internal class CrewMatEditDelete(
    private val c: Ctx,
    private val listId: Long,
    private val m: Map<String, Any?>,
) {
    suspend operator fun invoke() { c.w("DELETE", "/api/lists/$listId/crew/materials/${m["id"]}"); c.note("Deleted") }
}
