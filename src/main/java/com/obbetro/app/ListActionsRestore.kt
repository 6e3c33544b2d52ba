/*
 * Un-archives a list and confirms with a note naming it, using "List" when the list map or its
 * name is missing.
 */
package com.obbetro.app

import com.obbetro.shared.J

class ListActionsRestore(
    private val activity: MainActivity,
    private val listId: Long,
    private val list: Map<String, Any?>?
) {
    suspend fun execute() {
        activity.w("PATCH", "/api/lists/$listId", J.obj("archived" to false))
        val name = list?.get("name") ?: "List"
        activity.note("Restored \"$name\". It's back on the home screen.")
    }
}
