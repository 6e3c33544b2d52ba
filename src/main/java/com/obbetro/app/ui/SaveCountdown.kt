package com.obbetro.app.ui

import com.obbetro.shared.long_
import com.obbetro.shared.o

/**
 * Creates the countdown (POST) when it is new or has no id, else updates it (PATCH); then
 * reloads the store, ignoring a failed reload, and shows the saved text.
 */
suspend fun Ctx.saveCountdown(ev: Map<String, Any?>, isNew: Boolean, body: Map<String, Any?>) {
    val eid = long_(ev["id"])
    // A missing or unreadable id falls back to creating.
    val res = if (isNew || eid == null) w("POST", "/api/countdowns", body)
        else w("PATCH", "/api/countdowns/$eid", body)
    // A failed reload is ignored, so the save still shows its note.
    runCatching { CdStore.load(this) }
    // No note when the response has no countdown object.
    o(res["countdown"])?.let { note(CdRules.savedText(it, System.currentTimeMillis())) }
}
