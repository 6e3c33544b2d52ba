/*
 * Reverts a move by sending the server-supplied undo body back to the same order endpoint.
 */
package com.obbetro.app

class MoveUndoAction(
    private val activity: MainActivity,
    private val id: Long,
    private val body: Map<String, Any?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        activity.w("PUT", "/api/lists/$id/order", body)
    }
}
