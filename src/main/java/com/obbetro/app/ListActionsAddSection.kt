/*
 * Adds a section to one list by posting its name, plus a date only when one is given, then shows a
 * short confirmation note.
 */
package com.obbetro.app

import com.obbetro.shared.J

class ListActionsAddSection(
    private val activity: MainActivity,
    private val listId: Long,
    private val date: String?,
    private val name: String
) {
    suspend fun execute() {
        // A null date is left out of the body entirely rather than sent as null.
        val body = if (date != null)
            J.obj("name" to name, "date" to date)
        else
            J.obj("name" to name)
        activity.w("POST", "/api/lists/$listId/sections", body)
        activity.note("Section added")
    }
}
