/*
 * Sets whether people added to a list start with added-push on, then notes the choice and
 * refreshes the screen.
 */
package com.obbetro.app

import com.obbetro.shared.J

class ListActionsAddedAllToggle(
    private val action: String,
    private val activity: MainActivity,
    private val listId: Long
) {
    suspend fun execute() {
        // Any action other than exactly "addedall-on" turns the default off.
        val on = action == "addedall-on"
        activity.w("PATCH", "/api/lists/$listId", J.obj("added_push_default" to on))
        activity.note(if (on) "Turned on for everyone on this list" else "New people will start with it off")
        activity.refresh()
    }
}
