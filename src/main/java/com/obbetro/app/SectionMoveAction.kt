/*
 * Moves a section to the top of a list: MainListRules builds the order command, the server applies
 * it, and an undo is offered when possible.
 */
package com.obbetro.app

import com.obbetro.app.ui.MainListRules
import com.obbetro.shared.long_
import com.obbetro.shared.o

class SectionMoveAction(
    private val activity: MainActivity,
    private val id: Long,
    private val sections: List<Map<String, Any?>>,
    private val section: Map<String, Any?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // A section id that long_ cannot read falls back to 0L.
        val cmd = MainListRules.sectionToTop(sections, long_(section["id"]) ?: 0L)
        val resp = activity.w("PUT", "/api/lists/$id/order", cmd)
            as Map<String, Any?>
        val undoBody = o(resp["undo"])
        if (undoBody != null) {
            // If undo returns null, a plain note is shown instead.
            activity.undo("Section moved", SectionMoveUndoAction(activity, id, undoBody))
                ?: activity.note("Section moved")
        } else {
            activity.note("Section moved")
        }
    }
}
