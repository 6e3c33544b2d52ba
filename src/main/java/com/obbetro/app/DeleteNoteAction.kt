/*
 * Deletes a saved item by its id, then shows a plain notice, or offers undo when the delete came
 * from a swipe.
 */
package com.obbetro.app

internal class DeleteNoteAction(private val activity: MainActivity, private val s: Map<String, Any?>, private val swiped: Boolean, private val t: String) : suspend () -> Unit {

    override suspend fun invoke() {
        activity.w("DELETE", "/api/saved/" + s["id"])
        if (!swiped) {
            activity.note("Deleted note or link")
        } else {
            var snap = s
            var act = activity
            // Undo hands the captured map s to CreateSavedAction, which POSTs its fields to
            // /api/saved again.
            activity.undo("Deleted $t", CreateSavedAction(snap, act))
        }
    }
}
