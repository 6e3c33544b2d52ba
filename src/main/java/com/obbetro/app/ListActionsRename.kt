/*
 * Renames a list with a PATCH carrying only the new name, and shows no note.
 */
package com.obbetro.app

import com.obbetro.shared.J

class ListActionsRename(
    private val activity: MainActivity,
    private val listId: Long,
    private val name: String
) {
    suspend fun execute() {
        activity.w("PATCH", "/api/lists/$listId", J.obj("name" to name))
    }
}
