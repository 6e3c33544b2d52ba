/*
 * Deletes the worker, then notes the name and calls onDeleted.
 */
package com.obbetro.app.ui

internal class CrewRemoveAction(
    private val c: Ctx,
    private val listId: Long,
    private val w: Map<String, Any?>,
    private val onDeleted: () -> Unit,
) {
    suspend operator fun invoke() {
        c.w("DELETE", "/api/lists/$listId/crew/workers/${w["id"]}")
        c.note("Removed ${w["name"]}"); onDeleted()
    }
}
