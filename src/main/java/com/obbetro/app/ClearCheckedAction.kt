/*
 * Asks the server to clear checked entries in one section of a list, then offers an undo.
 */
package com.obbetro.app

import com.obbetro.shared.J

class ClearCheckedAction(
    private val activity: MainActivity,
    private val id: Long,
    private val section: Map<String, Any?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val resp = activity.w("POST", "/api/lists/$id/clear-checked",
            J.obj("section_id" to section["id"])) as Map<String, Any?>
        // The whole response goes to restoreUndo, and this class reads none of it.
        activity.restoreUndo(resp, "Cleared")
    }
}
