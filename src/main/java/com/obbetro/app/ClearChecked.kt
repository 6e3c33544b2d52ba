/*
 * Clears a list's checked items on the server, then offers an undo that restores the item ids the
 * response returned.
 */
package com.obbetro.app

import com.obbetro.app.ui.ListMessages
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.o

suspend fun MainActivity.clearChecked(lid: Long) {
  val res = w("POST", "/api/lists/$lid/clear-checked", J.obj())
  val ids = res["undo"].o()?.get("ids").a() ?: emptyList<Any>()
  // No ids, whether the list is empty or missing, means no undo is offered.
  if (ids.isEmpty()) { note(ListMessages.cleared(0)); return }
  undo(ListMessages.cleared(ids.size)) {
    w("POST", "/api/items/restore", J.obj("ids" to ids))
    note("Done items are back")
  }
}

/**
 * Callable variant; restoreUndo handles the response.
 */
internal class ClearChecked(
    private val activity: MainActivity,
    private val id: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        run {
            val r = activity.w("POST", "/api/lists/$id/clear-checked", J.obj())
            activity.restoreUndo(r, "Cleared")
        }
    }
}
