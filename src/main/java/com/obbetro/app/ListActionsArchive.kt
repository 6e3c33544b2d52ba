/*
 * Archives a list, goes back from it, and offers an undo that un-archives it.
 */
package com.obbetro.app

import com.obbetro.shared.J

class ListActionsArchive(
    private val activity: MainActivity,
    private val listId: Long
) {
    suspend fun execute() {
        activity.w("PATCH", "/api/lists/$listId", J.obj("archived" to true))
        activity.back()
        activity.undo("List archived. Find it under Archived on the home screen.") {
            // The undo block sends the reverse PATCH, setting archived back to false.
            activity.w("PATCH", "/api/lists/$listId", J.obj("archived" to false))
            activity.note("Back on your home")
        }
    }
}
