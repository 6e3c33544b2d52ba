/*
 * Passes w a PATCH with archived false, then notes the restored message; a throw from w skips the
 * note.
 */
package com.obbetro.app

import com.obbetro.app.ui.ListMessages
import com.obbetro.shared.J

suspend fun restoreList(activity: MainActivity, list: Map<String, Any?>) {
    activity.w("PATCH", "/api/lists/${list["id"]}", J.obj("archived" to false))
    activity.note(ListMessages.restoredMsg("${list["name"]}"))
}
