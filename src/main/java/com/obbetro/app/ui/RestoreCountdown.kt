package com.obbetro.app.ui

/** Restores a deleted countdown, reloads the store and shows a note. */
suspend fun Ctx.restoreCountdown(id: Long?) {
    w("POST", "/api/countdowns/$id/restore")
    // Unlike saving, a reload that throws here stops the note.
    CdStore.load(this)
    note("The countdown is back")
}
