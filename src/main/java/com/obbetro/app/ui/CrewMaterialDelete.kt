/*
 * Click handler that, inside c.act, deletes the crew material mid and registers an undo that posts
 * to its restore path.
 */
package com.obbetro.app.ui

internal class CrewMaterialDelete(
    private val c: Ctx,
    private val listId: Long,
    private val mid: Long,
    private val m: Map<String, Any?>,
) : () -> Unit {
    override operator fun invoke() {
        c.act {
            c.w("DELETE", "/api/lists/$listId/crew/materials/$mid")
            c.undo("Deleted ${m["name"]}") { c.w("POST", "/api/lists/$listId/crew/materials/$mid/restore") }
        }
    }
}
