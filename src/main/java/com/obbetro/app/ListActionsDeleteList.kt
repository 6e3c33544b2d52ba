/*
 * Deletes a list, goes back from it, and offers an undo that posts to the list's undelete
 * endpoint.
 */
package com.obbetro.app

import com.obbetro.shared.J

class ListActionsDeleteList(
    private val activity: MainActivity,
    private val listId: Long,
    private val list: Map<String, Any?>?
) {
    suspend fun execute() {
        activity.w("DELETE", "/api/lists/$listId")
        activity.back()
        // Falls back to "List" when the list map or its name is missing.
        val name = list?.get("name") ?: "List"
        activity.undo("$name Deleted") {
            activity.w("POST", "/api/lists/$listId/undelete", J.obj())
        }
    }
}
