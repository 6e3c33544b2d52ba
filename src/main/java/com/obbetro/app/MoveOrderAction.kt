/*
 * Sends a new order for a list as a PUT and offers an undo only when the server's response carries
 * one.
 */
package com.obbetro.app

import com.obbetro.shared.o

class MoveOrderAction(
    private val activity: MainActivity,
    private val id: Long,
    private val body: Map<String, Any?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val resp = activity.w("PUT", "/api/lists/$id/order", body)
            as Map<String, Any?>
        // When o gives null, the move stays in place with no undo offered.
        val undoBody = o(resp["undo"])
        if (undoBody != null) {
            activity.undo("Moved", MoveUndoAction(activity, id, undoBody))
        }
    }
}
