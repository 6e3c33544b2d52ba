/*
 * Sends the body map b as a PATCH to one crew material, addressed by its id.
 */
package com.obbetro.app.ui

internal class CrewMatEditPatch(
    private val c: Ctx,
    private val listId: Long,
    private val m: Map<String, Any?>,
    private val b: Map<String, Any?>,
) {
    suspend operator fun invoke() {
        c.w("PATCH", "/api/lists/$listId/crew/materials/${m["id"]}", b)
    }
}
