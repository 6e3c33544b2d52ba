package com.obbetro.app.ui

import com.obbetro.shared.J

/** Reverts a bulk reminder change with the server's `undo` payload. */
internal class UndoBulk(private val c: Ctx, private val undo: Any?) {
    /**
     * Bumping comes after the POST, so observers of bump reload once the server has reverted.
     */
    suspend fun run() { c.app.api.ok("POST", "/api/reminders/bulk", J.obj("action" to "undo", "undo" to undo)); c.toast("Undone"); ReminderGroup.bump.value += 1 }
}
