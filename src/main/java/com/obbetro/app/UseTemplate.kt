/*
 * Posts name and start date to the template's use path, goes back, then opens the list.
 */
package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.o

internal suspend fun MainActivity.useTemplate(
    id: String,
    listName: String,
    startOn: String,
    templateName: String,
) {
    val r = w("POST", "/api/templates/$id/use",
        J.obj("name" to listName, "start_date" to startOn)) as Map<String, Any?>
    back()
    val l = o(r["list"])
    // If o gives null, no list opens; the note still shows.
    if (l != null) openList(l)
    note("List made from “$templateName”")
}
