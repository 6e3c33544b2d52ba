package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.o

/** Deletes a section while keeping its tasks. When the response carries undo
 *  data, an undo snackbar restores the section with the saved order; if no
 *  snackbar is shown, or there is no undo data, a plain note is shown. */
internal suspend fun deleteSection(
    app: MainActivity,
    section: Map<String, Any?>
) {
    val resb = app.w("DELETE", "/api/sections/${section["id"]}") as Map<String, Any?>
    val msg = "Deleted section ${section["name"]} (tasks kept)"
    val undo = o(resb["undo"])
    if (undo != null) {
        // Restore sends back the order from the delete response, so the section returns to its
        // saved position.
        val snap = app.undo(msg) {
            app.w(
                "POST",
                "/api/sections/${section["id"]}/restore",
                J.obj("order" to undo["order"])
            )
        }
        // A null from undo means no snackbar appeared, so a plain note is shown instead.
        if (snap == null) app.note(msg)
    } else app.note(msg)
}
