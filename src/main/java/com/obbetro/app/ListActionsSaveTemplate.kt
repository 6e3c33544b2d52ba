/*
 * Saves a list as a template named after that list, then shows a confirmation note.
 */
package com.obbetro.app

import com.obbetro.shared.J

class ListActionsSaveTemplate(
    private val activity: MainActivity,
    private val listId: Long,
    private val list: Map<String, Any?>?
) {
    suspend fun execute() {
        // toString keeps the name a String, and a missing list or name gives "Template".
        val name = list?.get("name")?.toString() ?: "Template"
        activity.w("POST", "/api/templates",
            J.obj("list_id" to listId as Any, "name" to name as Any))
        activity.note("Saved as a Template")
    }
}
